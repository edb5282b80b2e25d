/*
 * The body of the audio thread that Sound.startAudioThread starts: it only hands over to
 * Sound.audioThreadLoop, which serves the sound queue for the rest of the run.
 */
final class AudioThread implements Runnable {

   /** Runs Sound.audioThreadLoop; it does not return while audio is running. */
   public void run() {
      Sound.audioThreadLoop();
   }
}
