package androidx.fragment;

public abstract class R$styleable {
   /**
    * Left unset, so it is 0, the first slot of FragmentContainerView.
    */
   public static int FragmentContainerView_android_name;
   public static int FragmentContainerView_android_tag = 1;
   public static int Fragment_android_id = 1;
   public static int Fragment_android_name;
   public static int Fragment_android_tag = 2;
   public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968620, 2130968763};
   public static int[] FontFamily = new int[]{2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738};
   public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968730, 2130968739, 2130968740, 2130968741, 2130968927};
   /**
    * Index constants point into this array: name 0, id 1, tag 2. Reordering it breaks them.
    */
   public static int[] Fragment = new int[]{16842755, 16842960, 16842961};
   public static int[] FragmentContainerView = new int[]{16842755, 16842961};
   public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
   public static int[] GradientColorItem = new int[]{16843173, 16844052};
}
