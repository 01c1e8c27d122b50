/*
 * Runs the uberjar entry point with Clojure's out var bound to a string buffer, then checks the
 * YAML it prints for the example files, the errors for a wrong argument count and a missing key,
 * and that hashCode falls back to the identity hash until a namespace var is bound.
 */
package dda.c4k_shynet;

import static org.junit.Assert.*;

import clojure.lang.RT;
import clojure.lang.Var;
import java.io.StringWriter;
import org.junit.Test;

public class uberjarTest {
   private static String run(String... args) {
      StringWriter out = new StringWriter();
      Var.pushThreadBindings(RT.map(RT.OUT, out));
      try {
         uberjar.main(args);
      } finally {
         Var.popThreadBindings();
      }
      return out.toString();
   }

   @Test
   public void printsTheManifestsOfTheExample() {
      String yaml = run("example/config.edn", "example/auth.edn");
      assertTrue(yaml.contains("host: analytics.example.org"));
      assertTrue(yaml.contains("cert-manager.io/cluster-issuer: letsencrypt-prod"));
      assertTrue(yaml.contains("POSTGRES_PASSWORD: replace-me"));
   }

   @Test
   public void rejectsWrongArgumentsAndMissingKeys() {
      assertTrue(assertThrows(IllegalArgumentException.class, () -> run("example/config.edn"))
            .getMessage().startsWith("usage"));
      assertTrue(assertThrows(IllegalArgumentException.class, () -> run("example/auth.edn", "example/auth.edn"))
            .getMessage().contains(":fqdn"));
   }

   @Test
   public void objectMethodsHandOverToTheNamespace() {
      uberjar instance = new uberjar();
      Var hashCode = RT.var("dda.c4k-shynet.uberjar", "-hashCode");
      assertEquals(System.identityHashCode(instance), instance.hashCode());
      // 4294967301 is 2^32 + 5, so the expected 5 means only the low 32 bits of the returned long
      // are kept.
      hashCode.bindRoot(RT.var("clojure.core", "constantly").invoke(4294967301L));
      try {
         assertEquals(5, instance.hashCode());
      } finally {
         hashCode.unbindRoot();
      }
   }
}
