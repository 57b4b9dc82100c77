package uie.multiaccess.service;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Exposes an API for TextToSpeech services.
 */
public class UMATTSManager implements TextToSpeech.OnInitListener
{
    private TextToSpeech synthesizer;

    private Context context;

    public UMATTSManager(Context context)
    {
        this.context = context;
    }

    /**
     * Creates or releases the TTS engine.
     * 
     * @param enabled
     *            True if the engine will be created, False if it will be
     *            dropped.
     */
    public void setEnabled(boolean enabled)
    {
        if (enabled)
        {
            if (synthesizer == null)
            {
                // Construction starts engine initialization asynchronously; speak calls made
                // before onInit may not be spoken.
                synthesizer = new TextToSpeech(context, UMATTSManager.this);
                synthesizer.setPitch(1.2F);
                synthesizer.setSpeechRate(1.0F);
            }
        }
        else
        {
            // The engine is shut down and dropped.
            shutdown();
        }
    }

    /**
     * Returns the current enabled state of this manager. If this method returns
     * true, it does not guarantee the TTS engine has been initialized.
     * 
     * @return True if a TTS engine is present
     */
    public boolean getEnabled()
    {
        return synthesizer != null;
    }

    /**
     * Returns the current TTS engine, if present. May be null if
     * {@link #setEnabled(boolean)} has not yet been passed 'true'
     * 
     * @return The current TTS engine for this manager
     */
    public TextToSpeech getSynthesizer()
    {
        return synthesizer;
    }

    /**
     * Speaks a phrase. If the TTS engine has not been enabled, this method will
     * do nothing.
     * 
     * @param phrase
     *            The phrase to speak aloud.
     */
    public void speak(String phrase)
    {
        if (getEnabled())
        {
            // QUEUE_FLUSH drops any phrase still queued or speaking in favor of this one.
            synthesizer.speak(phrase, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Initialization callback for the TTS engine
     * @param status The initialization status of the engine.
     */
    @Override
    public void onInit(int status)
    {

    }

    public void shutdown()
    {
        if(synthesizer != null)
        {
            synthesizer.shutdown();
            synthesizer = null;
        }        
    }

}
