/*
 * Holds a fixed table of cartridge generations, each pairing an int index with a size, together
 * with the states a backup can be in on a cartridge.
 */
package com.ralvidex.nbr.controller.tape.state;

public class CartridgeConstants {
  public enum CartridgeGeneration {
    DEFAULT(0, 0),
    DDS_5(0x47, 36),
    /**
     * Character arguments widen to their code points, so 'B' stores 66 and the backslash in LTO_7
     * stores 92.
     */
    LTO_2('B', 200),
    LTO_3('D', 400),
    LTO_4('F', 800),
    LTO_5('X', 1500),
    LTO_6('Z', 2500),
    LTO_7('\\', 6000),
    IBM_3592_J1A(0x51, 300),
    IBM_3592_E05(0x52, 700),
    IBM_3592_E06(0x53, 1000),
    IBM_3592_E07(0x54, 4000),
    IBM_3592_E08(0x55, 10000),
    SDLT110_uncompr(0x90, 160),
    SDLT110_compressed(0x91, 320),
    SDLT160_uncompressed(0x92, 160),
    SDLT160_comprssed(0x93, 320);

    private final int index;
    private final int size;

    CartridgeGeneration(int index, int size) {
      this.index = index;
      this.size = size;
    }

    public final long getSize() {
      return this.size;
    }

    public final int getIndex() {
      return this.index;
    }

    public static enum BackupOnCartridgeState {
      START_OF_BACKUP,
      CONTINUE_OF_BACKUP,
      END_OF_BACKUP,
      DEFAULT;
    }
  }
}
