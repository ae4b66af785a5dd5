// Stand-in: a class that no served library holds, written for this module (README, "Stand-ins").
package com.wadpam.docrest.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the REST documentation annotation the controllers carry; no served artifact has
 * these members. It only documents what an endpoint returns.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RestReturn {

    Class<?> value() default Void.class;

    Class<?> entity() default Void.class;

    String highlightApiMessage() default "";

    RestCodes[] codes() default {};

    boolean supportsClassParams() default false;

}
