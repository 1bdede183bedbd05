/*
 * Abstract volume control. Subclasses set the volume from an integer step in setVolume and report
 * changes to the listener fixed at construction; attach and detach start and stop that reporting.
 */
package com.ralronia.aegis.cast.internal.volume;

public abstract class VolumeController {
    private final VolumeListener volumeListener;

    public final VolumeListener getVolumeListener() {
        return this.volumeListener;
    }

    public abstract void setVolume(int value);

    public abstract void attach();

    public abstract void detach();

    public VolumeController(VolumeController.VolumeListener volumeListener) {
        super();
        this.volumeListener = volumeListener;
    }

    /**
     * interface to listen to changes in volume
     */
    public interface VolumeListener {
        /**
         * Both values are in the controller's own integer steps, for example 0 to 20 for the
         * remote controller.
         */
        void onVolumeChanged(int currentValue, int maxValue);
    }

}
