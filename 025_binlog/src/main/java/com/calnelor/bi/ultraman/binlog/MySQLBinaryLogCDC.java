package com.calnelor.bi.ultraman.binlog;

import com.github.shyiko.mysql.binlog.BinaryLogClient;
import com.github.shyiko.mysql.binlog.GtidSet;
import com.github.shyiko.mysql.binlog.event.EventHeaderV4;
import com.github.shyiko.mysql.binlog.event.EventType;
import com.github.shyiko.mysql.binlog.event.GtidEventData;
import com.github.shyiko.mysql.binlog.event.RotateEventData;
import com.github.shyiko.mysql.binlog.event.deserialization.EventDeserializer;
import com.github.shyiko.mysql.binlog.network.ServerException;
import com.google.common.collect.Lists;
import com.calnelor.bi.ultraman.binlog.handler.CDCBusinessHandler;
import com.calnelor.bi.ultraman.binlog.handler.PositionHandler;
import com.calnelor.bi.ultraman.binlog.pojo.BinlogPositionEntity;
import com.calnelor.bi.ultraman.binlog.pojo.DatabaseInfo;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implement the CDC for MySQL database using binary log.
 */
public class MySQLBinaryLogCDC implements LifeCycleCDC {

  private static final Logger log = LoggerFactory.getLogger(MySQLBinaryLogCDC.class);

  /**
   * Handle CDC listened events
   */
  private List<CDCBusinessHandler> cdcBusinessHandlers = Lists.newArrayList();
  /**
   * MySQL connection information, host, port and etc.
   */
  private DatabaseInfo databaseInfo;
  /**
   * Record the change information of binary log file position.
   */
  private PositionHandler positionHandler;
  /**
   * Indicate if use GTID for binary log replication mode
   */
  private boolean useGTID;
  /**
   * Used for GTID replication mode, save and update gtid information
   */
  private GtidSet gtidSet;
  /**
   * MySQL binary log replication client
   */
  private BinaryLogClient client;
  /**
   * Define the operation logic for binary log replication client listener
   */
  private BinaryLogClient.EventListener eventListener;
  /**
   * Define the operation logic for binary log replication client life cycle listener
   */
  private BinaryLogClient.LifecycleListener lifecycleListener;

  /**
   * init for MySQL binary CDC component
   *
   * @param databaseInfo    MySQL connection information
   * @param positionHandler replication position management handler
   * @param useGTID         use gtid mode
   */
  public MySQLBinaryLogCDC(DatabaseInfo databaseInfo, PositionHandler positionHandler, boolean useGTID) {
    this.databaseInfo = databaseInfo;
    this.positionHandler = positionHandler;
    this.useGTID = useGTID;
  }

  /**
   * Adding binary log operation hook method; ignored once the client is connected
   *
   * @param cdcBusinessHandler the implemented hook method
   */
  public void addCDCEventHandler(CDCBusinessHandler cdcBusinessHandler) {
    // Handlers cannot be added while connected, because the event listener iterates this list on
    // every event.
    if (client != null && client.isConnected()) {
      log.error("{} has started, cannot add new CDCEventHandler into it", this.getClass().getSimpleName());
      return;
    }

    this.cdcBusinessHandlers.add(cdcBusinessHandler);
  }

  /**
   * binary listener startup method to start listening to binary events and implement related configuration
   *
   * @throws Exception if the client cannot connect
   */
  @Override
  public void start() throws Exception {
    // A client that exists but is disconnected counts as not started, so a new client is built.
    if (this.isStarted()) {
      log.warn("{} has already started, do not do it again", this.getClass().getSimpleName());
      return;
    }

    this.client = createBinlogClient();
    this.client.setEventDeserializer(new EventDeserializer());
    // A fresh server id on every start lets several instances replicate from the same server
    // without sharing an id.
    this.client.setServerId(getRandomServerId());
    Object position = this.positionHandler.getPosition(this.databaseInfo);
    if (this.useGTID) {
      // A missing stored position becomes an empty GTID set. The next line lets the library fall
      // back to the server's purged GTIDs in that case.
      this.client.setGtidSet(position == null ? "" : (String) position);
      this.client.setGtidSetFallbackToPurged(true);
      // The local set starts from the resumed GTIDs, so every later save still contains everything
      // executed before.
      this.gtidSet = new GtidSet(this.client.getGtidSet());
      log.info("Now gtid is {}", this.client.getGtidSet());
    } else {
      // In file mode the handler must return a BinlogPositionEntity. If it is null or lacks a name
      // or offset, the client keeps its default start.
      BinlogPositionEntity binlogPositionEntity = (BinlogPositionEntity) position;
      if (binlogPositionEntity != null && binlogPositionEntity.getBinlogName() != null && binlogPositionEntity.getPosition() != null) {
        this.client.setBinlogFilename(binlogPositionEntity.getBinlogName());
        this.client.setBinlogPosition(binlogPositionEntity.getPosition());
        log.info("Set binlog position = {}", binlogPositionEntity.getPosition());
      }
      log.info("Now position is {}, {}", this.client.getBinlogFilename(), this.client.getBinlogPosition());
    }

    this.eventListener = createBinlogEventListener();
    this.client.registerEventListener(this.eventListener);
    this.lifecycleListener = createBinlogLifecycleListener();
    this.client.registerLifecycleListener(this.lifecycleListener);
    // connect() blocks this thread until the client disconnects, so start() does not return while
    // listening.
    this.client.connect();
  }

  /**
   * Generate different MySQL data replication server IDs for different MySQL data instances can provide data replication services
   *
   * @return ServerId
   */
  private long getRandomServerId() {
    try {
      // getInstanceStrong may block while gathering entropy. If no strong algorithm exists, a
      // non-strong random value is used instead.
      return SecureRandom.getInstanceStrong().nextLong();
    } catch (NoSuchAlgorithmException e) {
      return RandomUtils.nextLong();
    }
  }

  /**
   * MySQL data replication client configuration creation method, for the basic client configuration
   *
   * @return MySQL data replication client
   */
  private BinaryLogClient createBinlogClient() {

    return new BinaryLogClient(databaseInfo.getHostname(),
        databaseInfo.getPort(),
        databaseInfo.getUsername(),
        databaseInfo.getPassword());
  }

  /**
   * Event monitoring method definition
   *
   * @return listener that records the position and passes events to the business handlers
   */
  private BinaryLogClient.EventListener createBinlogEventListener() {
    return event -> {
      EventHeaderV4 header = event.getHeader();
      // These events carry no data change: no position is saved and the handlers never see them.
      if (header.getEventType() == EventType.FORMAT_DESCRIPTION || header.getEventType() == EventType.HEARTBEAT) {
        return;
      }

      //the current processing position is saved before business processing
      if (useGTID) {
        //get the gtid for current executed binary event
        if (header.getEventType() == EventType.GTID) {
          // Only GTID events advance the saved set. All other events pass to the handlers without
          // a save.
          GtidEventData gtidEventData = event.getData();
          //store the position which contain all the executed gtid in this mysql instance
          gtidSet.add(gtidEventData.getGtid());
          //store the executed gtid in gtidSet through the position handler
          this.positionHandler.savePosition(databaseInfo, this.gtidSet.toString());
        }
      } else {
        // A rotate event replaces the stored file name and offset entirely.
        BinlogPositionEntity binlogPositionEntity = new BinlogPositionEntity();
        //get the rotate event, indicating that the executed binlog is finished. need to update the binlog filename
        if (header.getEventType().equals(EventType.ROTATE)) {
          RotateEventData rotateEventData = event.getData();
          binlogPositionEntity.setBinlogName(rotateEventData.getBinlogFilename());
          binlogPositionEntity.setPosition(rotateEventData.getBinlogPosition());
        } else {
          // Non-rotate events reuse the stored entity and only move its offset. This requires an
          // earlier rotate or start position to have been saved, or the entity is null.
          binlogPositionEntity = (BinlogPositionEntity) this.positionHandler.getPosition(databaseInfo);
          binlogPositionEntity.setPosition(header.getPosition());
        }
        // The id of the server that wrote the event is saved with the position.
        binlogPositionEntity.setServerId(header.getServerId());
        this.positionHandler.savePosition(databaseInfo, binlogPositionEntity);
      }

      //push the received binlog events to the event hook method for business processing
      this.cdcBusinessHandlers.forEach(cdcEventHandler -> cdcEventHandler.handle(event));
    };
  }

  /**
   * create binary listener life cycle listener
   *
   * @return listener that logs connection changes and restarts on communication failure
   */
  private BinaryLogClient.LifecycleListener createBinlogLifecycleListener() {

    return new BinaryLogClient.LifecycleListener() {
      @Override
      public void onConnect(BinaryLogClient client) {
        log.info("Successfully connect to the mysql server");
      }

      @Override
      public void onCommunicationFailure(BinaryLogClient client, Exception ex) {
        log.error("Communication Failure", ex);
        //clear the position the server refuses to read from; after a network failure the listener resumes from it
        if (ex instanceof ServerException) {
          positionHandler.clear(databaseInfo);
        }
        try {
          //stop mysql binlog listen
          stop();
        } catch (Exception e) {
          log.error("Fatal to stop binlog listener", e);
        }
        try {
          //restart  mysql binlog listen
          start();
        } catch (Exception e) {
          log.error("Fatal to start binlog listener", e);
        }
        log.info("binlog listener is restarted");
      }

      @Override
      public void onEventDeserializationFailure(BinaryLogClient client, Exception ex) {
        log.error("Event Deserialization Failure", ex);
      }

      @Override
      public void onDisconnect(BinaryLogClient client) {
        log.info("Disconnect from the mysql server");
      }
    };
  }

  /**
   * Stop listening to MySQL logs
   *
   * @throws CDCException if the listeners cannot be removed
   */
  @Override
  public void stop() throws Exception {
    try {
      if (this.eventListener != null && client != null) {
        client.unregisterEventListener(this.eventListener);
      }

      if (this.lifecycleListener != null && client != null) {
        client.unregisterLifecycleListener(this.lifecycleListener);
      }

      if (client != null) {
        client.disconnect();
      }

      // With the client dropped, isStarted() reports false and a repeated stop() does nothing
      // further.
      this.client = null;
      this.eventListener = null;
      this.lifecycleListener = null;

      log.info("MySQLBinaryLogCDC stopped...");
    } catch (Throwable ex) {
      throw new CDCException("Error closing MySQL Binlog CDC connection");
    }
  }

  /**
   * Check the connection status
   *
   * @return true if the client exists and is connected
   */
  @Override
  public boolean isStarted() {
    return this.client != null && this.client.isConnected();
  }

  /**
   * Obtain mysql connection information
   *
   * @return MySQL connection information
   */
  public DatabaseInfo getDatabaseInfo() {
    return this.databaseInfo;
  }
}
