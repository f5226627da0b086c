/*
 * Fixed pixel geometry for the editor screen, measured from its top-left corner, plus helpers that
 * derive row rectangles, scroll limits and scrollbar thumbs from row counts. The frequency list
 * and the access list follow the same pattern. Each shows a fixed number of rows, can scroll by
 * the count minus the visible rows, and has a thumb sized in proportion to the share shown. The
 * same Rect values serve both drawing and mouse hit tests.
 */
package com.daltedex.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/// Editor panel geometry for the 476 by 272 editor background.
public final class BlueprintEditorLayout {

  public static final int WIDTH = 476;
  public static final int HEIGHT = 272;
  public static final int LEFT_DIVIDER_X = 102;
  public static final int RIGHT_DIVIDER_X = 336;
  /**
   * Text colours are plain 24-bit RGB values without an alpha byte.
   */
  public static final int TEXT = 0xF0DFBF;
  public static final int MUTED = 0xBDA58D;
  public static final int DARK_TEXT = 0x4A2D31;
  public static final int BUTTON_HEIGHT = 13;
  /**
   * Button texture source origin: the pressed state sits 14 pixels lower, one pixel more than the
   * button height.
   */
  public static final int BUTTON_U = 640;
  public static final int BUTTON_V = 27;
  public static final int BUTTON_PRESSED_V = 41;
  public static final int BUTTON_SOURCE_WIDTH = 30;
  public static final int BUTTON_CAP = 3;
  /**
   * 7 rows of 24 pixels give 168, exactly the height of FREQUENCY_LIST.
   */
  public static final int FREQUENCY_ROW_HEIGHT = 24;
  public static final int FREQUENCY_VISIBLE_ROWS = 7;
  /**
   * 13 rows of 14 pixels give 182, exactly the height of ACL_LIST.
   */
  public static final int ACL_ROW_HEIGHT = 14;
  public static final int ACL_VISIBLE_ROWS = 13;

  /// Top-strip tab hotspots.
  public static final Rect FREQUENCY_TAB = new Rect(16, 16, 147, 15);
  public static final Rect AUTHORIZATION_TAB = new Rect(163, 16, 147, 15);
  public static final Rect EDIT_TAB = new Rect(310, 16, 149, 15);

  public static final Rect LEFT_COLUMN = new Rect(20, 35, 77, 219);
  public static final Rect MIDDLE_COLUMN = new Rect(108, 35, 222, 219);
  public static final Rect RIGHT_COLUMN = new Rect(347, 35, 108, 202);

  /// Label and slot for the source item.
  public static final Rect SOURCE_LABEL = new Rect(21, 38, 49, 16);
  public static final Rect SOURCE_SLOT = new Rect(80, 38, 16, 16);
  public static final Rect INVENTORY = new Rect(360, 52, 76, 176);

  public static final Rect FREQUENCY_SEARCH = new Rect(112, 36, 214, 16);
  public static final Rect FREQUENCY_HEADER = new Rect(112, 59, 214, 9);
  public static final Rect FREQUENCY_LIST = new Rect(108, 71, 225, 168);
  /**
   * Starts at x 333, which is FREQUENCY_LIST's right edge (108 + 225), and shares the list's top
   * and height.
   */
  public static final Rect FREQUENCY_SCROLL =
      new Rect(
          333, FREQUENCY_LIST.y(), 5, FREQUENCY_LIST.height());

  public static final Rect COMMIT = new Rect(20, 240, 36, 13);
  public static final Rect CANCEL = new Rect(61, 240, 36, 13);

  public static final Rect BIND_AUTH = new Rect(112, 36, 214, BUTTON_HEIGHT);
  public static final Rect ACL_LIST = new Rect(108, 57, 225, 182);
  public static final Rect ACL_SCROLL =
      new Rect(333, ACL_LIST.y(), 5, ACL_LIST.height());

  public static final Rect EDIT_PREFIX_ADD_LABEL = new Rect(112, 51, 214, 9);
  public static final Rect EDIT_PREFIX_ADD = new Rect(112, 63, 166, 16);
  public static final Rect EDIT_PREFIX_ADD_APPLY = new Rect(286, 65, 40, 13);
  public static final Rect EDIT_PREFIX_SET_LABEL = new Rect(112, 87, 214, 9);
  public static final Rect EDIT_PREFIX_SET = new Rect(112, 99, 166, 16);
  public static final Rect EDIT_PREFIX_SET_APPLY = new Rect(286, 101, 40, 13);
  public static final Rect EDIT_SUFFIX_ADD_LABEL = new Rect(112, 123, 214, 9);
  public static final Rect EDIT_SUFFIX_ADD = new Rect(112, 135, 166, 16);
  public static final Rect EDIT_SUFFIX_ADD_APPLY = new Rect(286, 137, 40, 13);
  public static final Rect EDIT_SUFFIX_SET_LABEL = new Rect(112, 159, 214, 9);
  public static final Rect EDIT_SUFFIX_SET = new Rect(112, 171, 166, 16);
  public static final Rect EDIT_SUFFIX_SET_APPLY = new Rect(286, 173, 40, 13);
  public static final Rect EDIT_REPLACE_LABEL = new Rect(112, 195, 214, 9);
  public static final Rect EDIT_REPLACE_FROM = new Rect(112, 209, 99, 16);
  public static final Rect EDIT_REPLACE_ARROW = new Rect(215, 213, 8, 9);
  public static final Rect EDIT_REPLACE_TO = new Rect(227, 209, 99, 16);
  public static final Rect EDIT_REPLACE_APPLY = new Rect(282, 232, 44, 13);

  private BlueprintEditorLayout() {}

  /**
   * Takes a screen row from 0 to 6, not a list index; row 2 gives y = 71 + 2 * 24 = 119.
   */
  public static Rect frequencyRow(int row) {
    if (row < 0 || row >= FREQUENCY_VISIBLE_ROWS) {
      throw new IndexOutOfBoundsException(row);
    }
    return new Rect(
        FREQUENCY_LIST.x(),
        FREQUENCY_LIST.y() + row * FREQUENCY_ROW_HEIGHT,
        FREQUENCY_LIST.width(),
        FREQUENCY_ROW_HEIGHT);
  }

  public static Rect frequencyDisclosure(int row) {
    Rect bounds = frequencyRow(row);
    // Places a 12-pixel box 6 pixels down, which centres it in the 24-pixel row.
    return new Rect(bounds.x() + 1, bounds.y() + 6, 12, 12);
  }

  public static Rect frequencySlot(int row, boolean second) {
    Rect bounds = frequencyRow(row);
    // The two slots sit at fixed x 286 and 310, so the second ends at 326, the search box's right
    // edge. The 4-pixel drop centres 16 pixels in a 24-pixel row.
    return new Rect(second ? 310 : 286, bounds.y() + 4, 16, 16);
  }

  /**
   * Gives the highest first visible row, for example 10 rows gives 3. Seven or fewer rows give 0.
   */
  public static int maximumScroll(int rows) {
    return Math.max(0, rows - FREQUENCY_VISIBLE_ROWS);
  }

  /// Lists the group indexes shown in the device tree; a collapsed device
  /// keeps only its first group.
  public static List<Integer> visibleGroupIndexes(
      List<String> devices, Set<String> collapsedDevices) {
    // Collapse works per adjacent run. For [A, A, B, A] with A collapsed, the result is [0, 2, 3],
    // because the last A starts a new run.
    ArrayList<Integer> indexes = new ArrayList<>(devices.size());
    for (int index = 0; index < devices.size(); index++) {
      String device = devices.get(index);
      indexes.add(index);
      if (!collapsedDevices.contains(device)) {
        continue;
      }
      while (index + 1 < devices.size() && devices.get(index + 1).equals(device)) {
        index++;
      }
    }
    return List.copyOf(indexes);
  }

  public static Rect frequencyScrollThumb(int rows, int offset) {
    int maximum = maximumScroll(rows);
    // The thumb height is 168 * 7 / rows, with integer division, clamped to 20..168. Twenty rows
    // give 58, and zero rows use a divisor of 1 and clamp to the full 168.
    int height =
        Math.clamp(
            FREQUENCY_SCROLL.height() * FREQUENCY_VISIBLE_ROWS / Math.max(1, rows),
            20,
            FREQUENCY_SCROLL.height());
    // With 20 rows, travel is 168 - 58 = 110. Offset 13 of maximum 13 then puts the thumb at y 71
    // + 110 = 181.
    int travel = FREQUENCY_SCROLL.height() - height;
    int y =
        FREQUENCY_SCROLL.y()
            + (maximum == 0 ? 0 : Math.round(travel * ((float) Math.clamp(offset, 0, maximum) / maximum)));
    return new Rect(FREQUENCY_SCROLL.x(), y, FREQUENCY_SCROLL.width(), height);
  }

  /**
   * The 36 slots are laid out as 4 columns of 9 running downwards, 20 pixels apart. Index 10 is
   * column 1, row 1, at (380, 72), and the last slot ends at (436, 228), which is INVENTORY's
   * corner.
   */
  public static Rect inventorySlot(int index) {
    if (index < 0 || index >= 36) {
      throw new IndexOutOfBoundsException(index);
    }
    return new Rect(
        INVENTORY.x() + (index / 9) * 20,
        INVENTORY.y() + (index % 9) * 20,
        16,
        16);
  }

  /**
   * Same scheme as frequencyRow with 14-pixel rows, so row 3 starts at y 57 + 42 = 99.
   */
  public static Rect aclRow(int row) {
    if (row < 0 || row >= ACL_VISIBLE_ROWS) {
      throw new IndexOutOfBoundsException(row);
    }
    return new Rect(
        ACL_LIST.x(), ACL_LIST.y() + row * ACL_ROW_HEIGHT, ACL_LIST.width(), ACL_ROW_HEIGHT);
  }

  public static int maximumAclScroll(int entries) {
    return Math.max(0, entries - ACL_VISIBLE_ROWS);
  }

  public static Rect aclScrollThumb(int entries, int offset) {
    int maximum = maximumAclScroll(entries);
    // Thirty entries give 182 * 13 / 30 = 78 pixels, leaving 104 pixels of travel over a maximum
    // offset of 17.
    int height =
        Math.clamp(
            ACL_SCROLL.height() * ACL_VISIBLE_ROWS / Math.max(1, entries),
            20,
            ACL_SCROLL.height());
    int travel = ACL_SCROLL.height() - height;
    int y =
        ACL_SCROLL.y()
            + (maximum == 0 ? 0 : Math.round(travel * ((float) Math.clamp(offset, 0, maximum) / maximum)));
    return new Rect(ACL_SCROLL.x(), y, ACL_SCROLL.width(), height);
  }

  /**
   * right and bottom are exclusive edges.
   */
  public record Rect(int x, int y, int width, int height) {
    public int right() {
      return x + width;
    }

    public int bottom() {
      return y + height;
    }

    public boolean contains(double px, double py) {
      // The test is half-open, so two rectangles that share an edge never both claim a point.
      // Doubles take mouse coordinates directly.
      return px >= x && px < right() && py >= y && py < bottom();
    }
  }
}
