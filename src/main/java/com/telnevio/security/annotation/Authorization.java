/*
 * Runtime-visible annotation for methods or types carrying a list of user roles. @Inherited passes
 * a class-level use on to subclasses, but not a method-level use.
 */
package com.telnevio.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Authorization {

    // Has no default, so each use must list roles.
    String[] userRoles();

}
