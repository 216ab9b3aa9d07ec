/*
 * A plain holder for the upload name, request URI and byte size that the upload check reads; the
 * tests expect a null name or a zero size to pass that check.
 */
package com.alipay.security.open.securitymultipart;

/**
 * 待检测的上传文件信息，由调用方填充后交给 SecurityMultipartCheckUtil.doCheck
 */
public class SecurityMultipartFile {

    /* 上传的文件名 */
    private String fileName;

    /* 上传请求的uri */
    private String checkUri;

    /* 文件大小 */
    private long   fileSize;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCheckUri() {
        return checkUri;
    }

    public void setCheckUri(String checkUri) {
        this.checkUri = checkUri;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
