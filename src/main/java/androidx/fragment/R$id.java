package androidx.fragment;

/**
 * Not final, so callers read these ids at run time instead of inlining them.
 */
public abstract class R$id {
   public static int fragment_container_view_tag = 2131361948;
   public static int special_effects_controller_view_tag = 2131362013;
   public static int visible_removing_fragment_view_tag = 2131362059;
}
