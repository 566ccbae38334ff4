package androidx.recyclerview;

public abstract class R$styleable {
   public static int RecyclerView_android_clipToPadding = 1;
   public static int RecyclerView_android_descendantFocusability = 2;
   public static int RecyclerView_android_orientation = 0;
   public static int RecyclerView_fastScrollEnabled = 3;
   public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
   public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
   public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
   public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
   public static int RecyclerView_layoutManager = 8;
   public static int RecyclerView_reverseLayout = 9;
   public static int RecyclerView_spanCount = 10;
   public static int RecyclerView_stackFromEnd = 11;
   /**
    * Each RecyclerView_* constant indexes this 12-entry array, 0 to 11. Entries and indexes must
    * change together, or attributes read the wrong slot.
    */
   public static int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968767, 2130968832, 2130968862, 2130968869};
}
