/*
 * Holds a bill work type as two string fields, an id and a description, behind plain getters and
 * setters that do no checks.
 */
package com.obtetec;

public class BillWorkTypeVO {


    private String billWorkTypeId;
    private String billWorkTypeDesc;

    public String getBillWorkTypeId() {
        return billWorkTypeId;
    }

    public void setBillWorkTypeId(String billWorkTypeId) {
        this.billWorkTypeId = billWorkTypeId;
    }

    public String getBillWorkTypeDesc() {
        return billWorkTypeDesc;
    }

    public void setBillWorkTypeDesc(String billWorkTypeDesc) {
        this.billWorkTypeDesc = billWorkTypeDesc;
    }


}
