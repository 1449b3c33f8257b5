package com.velneza.sdk.rest;

import android.support.annotation.Nullable;

import com.velneza.sdk.common.ErrorCode;

import java.util.List;
import java.util.Map;

/**
 * This class describes a data object of an HTTP request
 */
public class AdApiResponse {
    @Nullable
    private byte[] data;
    @Nullable
    private Map<String, List<String>> headers;
    private ErrorCode errorCode;
    /**
     * 0 means no HTTP response was obtained, for example a bad URL or an unresolved host.
     */
    private final Integer httpStatusCode;

    /**
     * Constructor of AdApiResponse
     *
     * @param httpStatusCode
     * @param data
     * @param errorCode
     * @param headers
     */
    public AdApiResponse(Integer httpStatusCode, @Nullable byte[] data, final ErrorCode errorCode,
                         @Nullable final Map<String, List<String>> headers) {

        this.httpStatusCode = httpStatusCode;
        this.data = data;
        this.errorCode = errorCode;
        this.headers = headers;
    }

    /**
     * Overloaded constructor
     *
     * @param errorCode
     */
    public AdApiResponse(final ErrorCode errorCode) {
        // For failures before any HTTP exchange: status 0, no data, no headers.
        this(0, null, errorCode, null);
    }

    /**
     * Overloaded constructor
     *
     * @param httpStatusCode
     * @param headers
     */
    public AdApiResponse(final Integer httpStatusCode, @Nullable Map<String, List<String>> headers) {
        // Starts as NO_ERROR with no data. AdApiAsyncTask then sets the body or replaces the error
        // code, depending on the status.
        this(httpStatusCode, null, ErrorCode.NO_ERROR, headers);
    }

    /**
     * Getter
     *
     * @return ErrorCode
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Getter
     *
     * @return int
     */
    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Setter of the ErrorCode
     *
     * @param errorCode
     */
    public void setErrorCode(final ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Getter for data
     *
     * @return byte array
     */
    @Nullable
    public byte[] getData() {
        return data;
    }

    /**
     * Setter for the data
     *
     * @param data
     */
    public void setData(@Nullable final byte[] data) {
        this.data = data;
    }

    /**
     * Getter
     *
     * @return Map<String, List<String>>
     */
    @Nullable
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
