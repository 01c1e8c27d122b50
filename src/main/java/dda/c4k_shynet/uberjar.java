/*
 * Exposes a Java class whose methods forward to functions held in Vars of the Clojure namespace
 * dda.c4k-shynet.uberjar. The static block loads that namespace's code when the class initializes.
 * Each method reads its Var and, if it is bound, calls its function with this instance and the
 * arguments. Otherwise equals, hashCode, toString and clone fall back to Object, and main throws.
 */
package dda.c4k_shynet;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

public class uberjar {
   /**
    * These initializers run before the static block, so the Vars exist before the namespace loads;
    * an unbound Var is treated as null below.
    */
   private static final Var mainVar = Var.internPrivate("dda.c4k-shynet.uberjar", "-main");
   private static final Var equalsVar = Var.internPrivate("dda.c4k-shynet.uberjar", "-equals");
   private static final Var toStringVar = Var.internPrivate("dda.c4k-shynet.uberjar", "-toString");
   private static final Var hashCodeVar = Var.internPrivate("dda.c4k-shynet.uberjar", "-hashCode");
   private static final Var cloneVar = Var.internPrivate("dda.c4k-shynet.uberjar", "-clone");

   static {
      try {
         Util.loadWithClass("/dda/c4k_shynet/uberjar", uberjar.class);
      } catch (Throwable thrown) {
         // Rethrown without wrapping, so a load failure aborts class initialization.
         throw sneakyThrow(thrown);
      }
   }

   public boolean equals(Object other) {
      Var var = equalsVar;
      Object bound;
      if (var.isBound()) {
         bound = var.get();
      } else {
         bound = null;
      }

      IFn fn = (IFn)bound;
      // The function's result is cast to Boolean, so any other type throws ClassCastException.
      return fn != null ? (Boolean)fn.invoke(this, other) : super.equals(other);
   }

   public String toString() {
      Var var = toStringVar;
      Object bound;
      if (var.isBound()) {
         bound = var.get();
      } else {
         bound = null;
      }

      IFn fn = (IFn)bound;
      return fn != null ? (String)fn.invoke(this) : super.toString();
   }

   public int hashCode() {
      Var var = hashCodeVar;
      Object bound;
      if (var.isBound()) {
         bound = var.get();
      } else {
         bound = null;
      }

      IFn fn = (IFn)bound;
      // Any Number result is narrowed by intValue, e.g. a Long 4294967297 becomes 1.
      return fn != null ? ((Number)fn.invoke(this)).intValue() : super.hashCode();
   }

   public Object clone() {
      try {
         Var var = cloneVar;
         Object bound;
         if (var.isBound()) {
            bound = var.get();
         } else {
            bound = null;
         }

         IFn fn = (IFn)bound;
         // The class does not implement Cloneable, so super.clone() throws
         // CloneNotSupportedException, which sneakyThrow lets escape without a throws clause.
         return fn != null ? fn.invoke(this) : super.clone();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static void main(String[] args) {
      Var var = mainVar;
      Object bound;
      if (var.isBound()) {
         bound = var.get();
      } else {
         bound = null;
      }

      IFn fn = (IFn)bound;
      if (fn != null) {
         // Arguments are spread, so {"a","b"} calls -main with two strings. RT.seq of an empty
         // array is null, so -main is then called with none.
         fn.applyTo(RT.seq(args));
      } else {
         throw new UnsupportedOperationException("dda.c4k-shynet.uberjar/-main not defined");
      }
   }

   // Rethrows any throwable unchecked, without wrapping it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
