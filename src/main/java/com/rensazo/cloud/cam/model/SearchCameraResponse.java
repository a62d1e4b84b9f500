package com.rensazo.cloud.cam.model;

public class SearchCameraResponse extends BaseResponse {

    public int found;
    public int bound;
    public CameraResponse camera;

    /**
     * @return true if camera was found
     */
    public boolean isFound() {
        // Only exactly 1 means found.
        return found == 1;
    }

    /**
     * @return true if camera is already added
     */
    public boolean isAlreadyAdded() {
        return bound == 1;
    }

    /**
     * @return camera parameters for adding the found camera
     */
    public AddCameraParams getCameraParams() {
        // camera must be non-null, because the constructor reads its fields.
        return new AddCameraParams(camera);
    }
}
