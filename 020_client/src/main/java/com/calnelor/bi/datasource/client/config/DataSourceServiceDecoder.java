package com.calnelor.bi.datasource.client.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;
import feign.Response;
import feign.codec.DecodeException;
import feign.codec.Decoder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * Reads the data source server's wrapped answers: {"success", "msg", "result"} (the server's
 * /pentaho envelope) or {"code", "msg", "result"} with code "000000" for success (ResponseMsg).
 * The result is returned as the method's type; a failure throws a DecodeException carrying msg.
 * A bare value (tableExists, mapped outside /pentaho, answers true or false) is the result itself.
 */
public class DataSourceServiceDecoder implements Decoder {

    private static final String SUCCESS_CODE = "000000";

    private final ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().build();

    @Override
    public Object decode(Response response, Type type) throws IOException, FeignException {
        JsonNode body;
        try (InputStream in = response.body().asInputStream()) {
            body = objectMapper.readTree(in);
        }
        if (!body.isObject()) {
            return objectMapper.convertValue(body, objectMapper.constructType(type));
        }
        boolean success = body.has("success") ? body.get("success").asBoolean()
                : SUCCESS_CODE.equals(body.path("code").asText());
        if (!success) {
            throw new DecodeException(response.status(), body.path("msg").asText(), response.request());
        }
        return objectMapper.convertValue(body.get("result"), objectMapper.constructType(type));
    }
}
