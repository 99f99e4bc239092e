/*
 * Marks a type, kept at runtime so reflection can check it; it has no members, so only its
 * presence carries meaning.
 */
package org.lorrenix.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HasGame {
}
