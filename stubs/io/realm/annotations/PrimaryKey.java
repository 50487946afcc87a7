/* Stand-in for Realm (not runnable here: native code + bytecode transformer): marks the primary
 * key field of an entity; the stand-in's store reads it at run time, so it is kept at run time. */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
