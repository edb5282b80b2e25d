/*
 * Reads entries from one archive at a time. An archive is split into chunk files: chunk k of
 * archive "s" is the jar resource "/s" + k, and it holds the entries tag[k] .. tag[k+1] - 1 of the
 * archive's tag table (the table's last value is the entry count). A chunk file is its entries in
 * order, each a 4-byte big-endian length followed by that many bytes. The chunk last read is kept
 * until another chunk is needed or the archive is closed. Failures are thrown unchecked.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class ResourceLoader {

   /** Name of the open archive, or null when none is open. */
   private static String archiveName;

   /** Chunk boundaries of the open archive, as passed to open. */
   private static int[] chunkStarts;

   /** Number of the cached chunk, or -1 when none is cached. */
   private static int cachedChunk = -1;

   /** Entries of the cached chunk, in order. */
   private static byte[][] cachedEntries;

   /** Not instantiated: the loader is static. */
   private ResourceLoader() {
   }

   /**
    * Opens archive name with its chunk table: chunk k holds entries chunkStarts[k] up to
    * chunkStarts[k + 1] - 1. Any cached chunk of the previous archive is dropped.
    */
   static void open(String name, int[] chunkStarts) {
      archiveName = name;
      ResourceLoader.chunkStarts = chunkStarts;
      cachedChunk = -1;
      cachedEntries = null;
   }

   /**
    * Returns entry number entry of the open archive as a new array starting at offset 0. The
    * chunk that holds it is read on demand and cached.
    */
   static byte[] read(int entry) {
      if (archiveName == null) {
         throw new IllegalStateException("no archive open");
      }
      int k = 0;
      while (k < chunkStarts.length - 1 && entry >= chunkStarts[k + 1]) {
         k++;
      }
      if (entry < 0 || k >= chunkStarts.length - 1 || entry < chunkStarts[k]) {
         throw new IllegalArgumentException("entry " + entry + " not in archive " + archiveName);
      }
      if (k != cachedChunk) {
         cachedEntries = null;
         cachedChunk = -1;
         cachedEntries = readChunk(archiveName + k, chunkStarts[k + 1] - chunkStarts[k]);
         cachedChunk = k;
      }
      byte[] src = cachedEntries[entry - chunkStarts[k]];
      byte[] copy = new byte[src.length];
      System.arraycopy(src, 0, copy, 0, src.length);
      return copy;
   }

   /** Closes the open archive and drops its table and cached chunk. */
   static void close() {
      archiveName = null;
      chunkStarts = null;
      cachedChunk = -1;
      cachedEntries = null;
   }

   /** Reads count length-prefixed entries from the chunk resource named resName. */
   private static byte[][] readChunk(String resName, int count) {
      DataInputStream in = GameCanvas.openResource(resName);
      try {
         byte[][] entries = new byte[count][];
         for (int i = 0; i < count; i++) {
            entries[i] = new byte[in.readInt()];
            in.readFully(entries[i]);
         }
         return entries;
      } catch (IOException e) {
         throw new RuntimeException("cannot read " + resName + ": " + e);
      } finally {
         try {
            in.close();
         } catch (IOException e) {
         }
      }
   }
}
