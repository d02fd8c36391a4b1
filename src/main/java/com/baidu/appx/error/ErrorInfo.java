/*
 * Holds an error code and its text. create keeps the description as "" when it is given null.
 */
package com.baidu.appx.error;

public class ErrorInfo {
    public int code = 0;
    public String description = "";

    public static ErrorInfo create(int errCode, String errDescription) {
        ErrorInfo bdErr = new ErrorInfo();
        bdErr.code = errCode;
        if (errDescription != null) {
            bdErr.description = errDescription;
        }
        return bdErr;
    }

    public String toString() {
        return "BDError:<code:"+code+", description "+description+">";
    }
}
