package androidx.lifecycle.runtime;

public abstract class R$id {
   /**
    * Not final, so this id is read at run time, not inlined.
    */
   public static int view_tree_lifecycle_owner = 2131362055;
}
