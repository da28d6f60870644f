/*
 * Two id lists, read by the same index as each font slot: primaryIds name each slot's font data
 * and secondaryIds its font image.
 */
package unnamed;

public interface SlotIdTable {

    final static short primaryIds[] = {
            117, 119, 122, 124, 126, 128
    };

    final static short secondaryIds[] = {
            116, 118, 121, 123, 125, 127
    };

}
