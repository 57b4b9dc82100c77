package uie.multiaccess.service;

import android.content.Context;

import java.io.IOException;

import uie.multiaccess.R;
import uie.multiaccess.app.UMAProjectorService;
import uie.multiaccess.util.AppLog;
import uie.multiaccess.util.SoundPlayer;

/**
 * Manages playback of beep tones on the handset or head unit
 */
public class UMABeepSoundManager
{
    public enum UMABeepSoundDestination
    {
        HANDSET, HEADUNIT
    }

    /**
     * One shared instance; every getInstance call replaces its context and service with the latest
     * arguments.
     */
    private static UMABeepSoundManager instance = null;

    private UMABeepSoundDestination destination = UMABeepSoundDestination.HANDSET;

    private SoundPlayer beepPlayer;

    private UMAProjectorService projectorService;

    private Context context;

    /**
     * This public constructor bypasses the singleton and leaves projectorService null, so head
     * unit beeps do nothing on such an instance.
     */
    public UMABeepSoundManager(Context context)
    {
        this.context = context;
    }

    private UMABeepSoundManager(Context context, UMAProjectorService projectorService)
    {
        this.context = context;
        this.projectorService = projectorService;
    }

    public static UMABeepSoundManager getInstance(Context context, UMAProjectorService projectorService)
    {
        if (instance == null)
        {
            instance = new UMABeepSoundManager(context, projectorService);
        }
        else
        {
            instance.updateReferences(context, projectorService);
        }

        return instance;
    }

    private void updateReferences(Context context, UMAProjectorService projectorService)
    {
        this.context = context;
        this.projectorService = projectorService;
    }

    /**
     * Sets the target destination for beep sound playback
     * 
     * @param destination
     *            The device endpoint where the beep sound will be played
     */
    public void setDestination(UMABeepSoundDestination destination)
    {
        this.destination = destination;
        try
        {
            if (destination == UMABeepSoundDestination.HANDSET)
            {
                if (this.beepPlayer == null)
                {
                    // The player is created once and kept for later switches back to HANDSET.
                    this.beepPlayer = new SoundPlayer(context, R.raw.beep);
                }
            }
            else if (destination == UMABeepSoundDestination.HEADUNIT)
            {
                // Dropped here, so switching back to HANDSET loads the sound again.
                this.beepPlayer = null;
            }
            else
            {
                AppLog.warn("unknown beep sound destination %d", destination);
            }
        }
        catch (IOException e)
        {
            AppLog.errorException(e);
            // On load failure, handset play becomes a silent no-op.
            beepPlayer = null;
        }
    }

    /**
     * Plays the beep tone at the currently specified destination.<br>
     * For {@link UMABeepSoundDestination#HANDSET} the local sound player is
     * used; for {@link UMABeepSoundDestination#HEADUNIT} the head unit is asked
     * to play its short beep.
     */
    public void play()
    {
        if (this.destination == UMABeepSoundDestination.HEADUNIT)
        {
            requestShortBeep();
        }
        else if (beepPlayer != null)
        {
            beepPlayer.play();
        }
    }

    /**
     * Issues a request to the head unit to play a "short beep" sound.
     */
    private void requestShortBeep()
    {
        if (this.projectorService != null)
        {
            // The service receives the enum ordinal, so reordering InteractionType changes the
            // request sent.
            projectorService.requestInteractionEvent(UMAProjectorService.InteractionType.INTERACTION_SHORT_BEEP.ordinal());
        }
    }
}
