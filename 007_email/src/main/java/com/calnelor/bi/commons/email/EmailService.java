/*
 * Contract for sending one mail described by a MailRequest; send failures surface as
 * MessagingException.
 */
package com.calnelor.bi.commons.email;

import com.calnelor.bi.commons.email.request.MailRequest;

import javax.mail.MessagingException;

public interface EmailService {
    /**
     * 发送邮件
     * @param mailRequest
     */
    void send(MailRequest mailRequest) throws MessagingException;
}
