package com.velneza.sdk.view;

/**
 * Told when a background download ends.
 */
public interface TaskDelegate {
    void taskCompletionResult(Boolean result, Integer downloadReferenceId, String localFileUri);
}
