/*
 * Immutable record of one bean change: all three texts are set in the constructor and only read
 * afterwards, and date and amount stay text as received.
 */
package com.dalretia.jdqd.a_ui.bean;

/**
 * One bean detail record. eventMassage is spelled as in JD's reply.
 */
public class JDRecordBean {
    private String date;
    private String amount;
    private String eventMassage;

    public JDRecordBean(String date, String amount, String eventMassage) {
        this.date = date;
        this.amount = amount;
        this.eventMassage = eventMassage;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public String getEventMassage() {
        return eventMassage;
    }
}
