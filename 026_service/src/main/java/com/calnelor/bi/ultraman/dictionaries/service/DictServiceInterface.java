/*
 * Declares one service contract, taking a DictMsgBean and returning nothing.
 */
package com.calnelor.bi.ultraman.dictionaries.service;

import com.calnelor.bi.ultraman.dictionaries.bean.DictMsgBean;

public interface DictServiceInterface {

    /**
     * Any outcome must surface through side effects or exceptions.
     */
    void modifyDictDatas(DictMsgBean dictMsgBean);
}
