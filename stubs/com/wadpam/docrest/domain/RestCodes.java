// Stand-in: a class that no served library holds, written for this module (README, "Stand-ins").
package com.wadpam.docrest.domain;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the REST documentation annotation that lists an endpoint's HTTP status codes,
 * comma separated, such as "200,401,500".
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface RestCodes {

    String codes() default "";

}
