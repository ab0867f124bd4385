/*
 * Plays sound clips in the background: each playSound call starts its own SoundStartThread, which
 * opens a file or URL as an audio stream, optionally sets the master gain, starts a Clip and polls
 * until it stops before closing both. Only the most recently started thread is kept, so
 * waitForSound can join it; errors are only logged.
 */
package de.lorvatra.middle;

import de.lorvatra.io.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SuperGlobal
{
  class SoundStartThread extends Thread
  {
    private String soundFileName;
    private URL url;
    private int decibelReducing;

    public SoundStartThread(String soundFileName, int decibelReducing)
    {
      this.soundFileName = soundFileName;
      this.decibelReducing = decibelReducing;
      setPriority(Thread.MAX_PRIORITY);
    }

    public SoundStartThread(URL url, int decibelReducing)
    {
      this.url = url;
      this.decibelReducing = decibelReducing;
    }

    @Override
    public void run()
    {
      try
      {
        AudioInputStream audioInputStream;
        if (soundFileName != null)
        {
          Logger.getInstance().debug(getClass(), "try to play sound file " + soundFileName);
          // A bare name without a path separator is resolved under getSoundDirectory, so
          // "beep.wav" becomes ./bin/beep.wav by default; anything containing a separator is
          // opened as given.
          if (soundFileName.indexOf(File.separator) == -1)
          {
            audioInputStream = AudioSystem.getAudioInputStream(new File(getSoundDirectory(), soundFileName));
          }
          else
          {
            audioInputStream = AudioSystem.getAudioInputStream(new File(soundFileName));
          }
        }
        else
        {
          Logger.getInstance().debug(getClass(), "try to play sound url " + url);
          audioInputStream = AudioSystem.getAudioInputStream(url);          
        }
        Clip clip = AudioSystem.getClip();
        try
        {
          clip.open(audioInputStream);
          // Zero leaves the gain untouched; any other value is set as the master gain in decibels
          // exactly as passed, so -6 lowers the volume by 6 dB, and a value outside the control's
          // range throws and is logged below.
          if (decibelReducing != 0)
          {
            // - Gibt die Lautstärke an
            FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            gainControl.setValue(decibelReducing);
          }       
          clip.start();

          // Clip.start returns at once, so polling every 100 ms keeps this thread alive until
          // playback ends, which is what lets waitForSound's join wait for the sound.
          do
          {
            sleep(100);
          }
          while (clip.isRunning());
        }
        finally
        {
          // Runs whether playback finished or threw, releasing the audio line and the stream.
          clip.close();
          audioInputStream.close();
        }
      }
      catch (UnsupportedAudioFileException e)
      {
        Logger.getInstance().error(getClass(), e);
      }
      catch (IOException e)
      {
        Logger.getInstance().error(getClass(), e);
      }
      catch (LineUnavailableException e)
      {
        Logger.getInstance().error(getClass(), e);
      }
      catch (IllegalArgumentException e)
      {
        Logger.getInstance().error(getClass(), e);
      }
      catch (Exception e)
      {
        Logger.getInstance().error(getClass(), e);
      }
    }
  }

  public void playSound(String soundFileName)
  {
    playSound(soundFileName, 0);
  }

  /**
   * Each call replaces lastSound with a new thread; sounds already playing go on and may overlap.
   */
  public void playSound(String soundFileName, int decibelReducing)
  {
    (lastSound = new SoundStartThread(soundFileName, decibelReducing)).start();
  }

  public void playSound(URL soundURL, int decibelReducing)
  {
    (lastSound = new SoundStartThread(soundURL, decibelReducing)).start();
  }

  private Thread lastSound;

  /** Waits until the sound started last has played (or failed). */
  public void waitForSound() throws InterruptedException
  {
    if (lastSound != null)
    {
      lastSound.join();
    }
  }

  /**
   * A relative path, resolved against the process working directory; a subclass can override it to
   * look elsewhere.
   */
  protected String getSoundDirectory()
  {
    return "./bin/";
  }
}
