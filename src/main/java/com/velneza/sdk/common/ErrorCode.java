package com.velneza.sdk.common;

public enum ErrorCode {
        NO_ERROR,
        /** A malformed URL, or a connection that could not be opened. */
        INVALID_REQUEST,
        /** The server answered with no ad. */
        RESPONSE_NO_MATCH_ERROR,
        /** HTTP 404, or the reply could not be read. */
        RESPONSE_READ_ERROR,
        RESPONSE_INVALID_STATUS,
        TEST_FILE_FAILED_TO_LOAD,
        TEST_FILE_TOO_LARGE
}
