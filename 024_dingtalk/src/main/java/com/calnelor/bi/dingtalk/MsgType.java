/*
 * Enumerates three message types, each pairing a lowercase type code with a Chinese description
 * fixed by the constructor.
 */
package com.calnelor.bi.dingtalk;

/**
 * 消息类型
 */
public enum MsgType {
    /**
     * 文本类型
     */
    TEXT("text", "文本类型消息"),
    /**
     * 链接
     */
    LINK("link", "链接类型消息"),
    /**
     * Markdown
     */
    MARKDOWN("markdown", "Markdown类型消息");


    /**
     * 消息类型
     */
    private String typeCode;

    /**
     * 描述
     */
    private String description;

    /**
     * Returns the code the constant was built with, e.g. "markdown" for MARKDOWN.
     */
    public String getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        return description;
    }

    MsgType(String typeCode, String description){
        this.typeCode = typeCode;
        this.description = description;
    }
}
