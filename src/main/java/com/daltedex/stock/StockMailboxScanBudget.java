/*
 * Limits stock mailbox scans to a configured number per server tick, counted on the server thread.
 * tryAcquire keeps one bucket per server and replaces it when the tick count changes. The weak map
 * lets a discarded server's entry be collected.
 */
package com.daltedex.stock;

import com.daltedex.remote.AFNRemoteConfig;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class StockMailboxScanBudget {
   private static final Map<MinecraftServer, StockMailboxScanBudget.Bucket> BUCKETS = new WeakHashMap<>();

   private StockMailboxScanBudget() {
   }

   /**
    * Refuses calls with a null server or from off the server thread. With a limit of 3, the first
    * call in a tick creates a bucket with 1 used, the next two raise it to 3, and a fourth call
    * returns false.
    */
   public static boolean tryAcquire(MinecraftServer server) {
      if (server == null || !server.isSameThread()) {
         return false;
      }
      int serverTick = server.getTickCount();
      synchronized (BUCKETS) {
         StockMailboxScanBudget.Bucket bucket = BUCKETS.get(server);
         if (bucket == null || bucket.serverTick != serverTick) {
            BUCKETS.put(server, new StockMailboxScanBudget.Bucket(serverTick, 1));
            return true;
         }
         if (bucket.used >= AFNRemoteConfig.stockMailboxMaxScansPerTick()) {
            return false;
         }
         bucket.used++;
         return true;
      }
   }

   private static final class Bucket {
      private final int serverTick;
      private int used;

      private Bucket(int serverTick, int used) {
         this.serverTick = serverTick;
         this.used = used;
      }
   }
}
