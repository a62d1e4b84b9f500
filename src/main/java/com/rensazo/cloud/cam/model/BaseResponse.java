package com.rensazo.cloud.cam.model;

public class BaseResponse {

    public int success;
    public String description;

    /**
     * @return true if response with success
     */
    public boolean isSuccess() {
        // Only exactly 1 counts as success. 0 or any other value is failure.
        return success == 1;
    }

    /**
     * @return response description
     */
    public String getDescription() {
        return description;
    }
}
