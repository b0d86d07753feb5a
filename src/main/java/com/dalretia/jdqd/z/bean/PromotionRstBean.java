/*
 * Holds one parsed promotion result for Gson, with plain getters and setters to expose it. Each
 * field carries a SerializedName with the exact JSON key, so the capitalized server keys map onto
 * camelCase fields. Gson fills the fields directly, so getter names such as getbErr or getjDPrice
 * play no part in parsing.
 */
package com.dalretia.jdqd.z.bean;

import com.google.gson.annotations.SerializedName;

public class PromotionRstBean {

    /**
     * Boxed types let a key that is missing from the JSON stay null instead of becoming 0 or
     * false. Callers must check for null before unboxing.
     */
    @SerializedName("RetCode")
    private Integer retCode;
    @SerializedName("bErr")
    private Boolean bErr;
    @SerializedName("ErrMsg")
    private String errMsg;
    @SerializedName("PageSize")
    private Integer pageSize;
    @SerializedName("PageNum")
    private Integer pageNum;
    @SerializedName("PageCount")
    private Integer pageCount;
    @SerializedName("RecordCount")
    private Integer recordCount;
    /**
     * Typed as Object, so Gson keeps whatever shape arrives: a JSON object becomes a map, an array
     * becomes a list, a number becomes a Double, and null stays null.
     */
    @SerializedName("JumpUrl")
    private Object jumpUrl;
    /**
     * The key spelling must match the server exactly. Correcting it here would leave both page
     * fields null.
     */
    @SerializedName("AdditonPageHtml")
    private String additonPageHtml;
    @SerializedName("AdditonPageHtml2")
    private String additonPageHtml2;
    @SerializedName("sku")
    private String sku;
    /**
     * Prices and commission are Doubles, so they carry binary rounding; a value such as 19.9 is
     * not stored exactly.
     */
    @SerializedName("JDPrice")
    private Double jDPrice;
    @SerializedName("FinalPrice")
    private Double finalPrice;
    @SerializedName("CommissionAgent")
    private Double commissionAgent;
    /**
     * Uses the same Object typing as jumpUrl, so callers must check its runtime type before use.
     */
    @SerializedName("DBEntityPropertys")
    private Object dBEntityPropertys;
    /**
     * RstValue arrives as a String, and this class does not parse any structure inside it.
     */
    @SerializedName("RstValue")
    private String rstValue;

    public Integer getRetCode() {
        return retCode;
    }

    public void setRetCode(Integer retCode) {
        this.retCode = retCode;
    }

    public Boolean getbErr() {
        return bErr;
    }

    public void setbErr(Boolean bErr) {
        this.bErr = bErr;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public Integer getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(Integer recordCount) {
        this.recordCount = recordCount;
    }

    public Object getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(Object jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getAdditonPageHtml() {
        return additonPageHtml;
    }

    public void setAdditonPageHtml(String additonPageHtml) {
        this.additonPageHtml = additonPageHtml;
    }

    public String getAdditonPageHtml2() {
        return additonPageHtml2;
    }

    public void setAdditonPageHtml2(String additonPageHtml2) {
        this.additonPageHtml2 = additonPageHtml2;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public Double getjDPrice() {
        return jDPrice;
    }

    public void setjDPrice(Double jDPrice) {
        this.jDPrice = jDPrice;
    }

    public Double getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(Double finalPrice) {
        this.finalPrice = finalPrice;
    }

    public Double getCommissionAgent() {
        return commissionAgent;
    }

    public void setCommissionAgent(Double commissionAgent) {
        this.commissionAgent = commissionAgent;
    }

    public Object getdBEntityPropertys() {
        return dBEntityPropertys;
    }

    public void setdBEntityPropertys(Object dBEntityPropertys) {
        this.dBEntityPropertys = dBEntityPropertys;
    }

    public String getRstValue() {
        return rstValue;
    }

    public void setRstValue(String rstValue) {
        this.rstValue = rstValue;
    }

}
