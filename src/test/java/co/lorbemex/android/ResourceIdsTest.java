/*
 * Compares, field by field, the static int ids in R and UiResourceIds with the same-named fields
 * of the generated resource classes in co.lorbemex.android.ui, then reads one string through R to
 * confirm a lookup resolves.
 */
package co.lorbemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hand-written ids (R, UiResourceIds) are the ones the compiled resources carry, so the code finds its resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
  @Test
  public void handWrittenIdsMatchCompiledResources() throws Exception {
    int checked = 0;
    for (Class<?> holder : new Class<?>[] {R.class, co.lorbemex.android.ui.UiResourceIds.class}) {
      for (Class<?> type : holder.getDeclaredClasses()) {
        // styleable holds arrays and index constants, which this comparison skips.
        if (type.getSimpleName().equals("styleable")) continue;
        Class<?> generated;
        try {
          generated = Class.forName("co.lorbemex.android.ui.R$" + type.getSimpleName());
        } catch (ClassNotFoundException noneDefinedYet) {
          // Kinds with no generated class are skipped, not failed; the same holds for names with
          // no generated field.
          continue;
        }
        for (Field f : type.getDeclaredFields()) {
          // Only static int fields are ids.
          if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
          Field g;
          try {
            g = generated.getField(f.getName());
          } catch (NoSuchFieldException notDefinedYet) {
            continue;
          }
          assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), g.getInt(null));
          checked++;
        }
      }
    }
    // At least one pair was compared, so the loops did not skip everything.
    assertTrue(checked > 0);
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("Alert", context.getString(R.string.ujet_common_alert));
  }
}
