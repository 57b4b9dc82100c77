/*
 * Runtime field annotation read by the request classes' parameter collectors: value names the
 * parameter, and the flags set null checking, the MessageFormat pattern, URL encoding and
 * suggest-URL inclusion.
 */
package com.ellaza.android.query.bean.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface QueryRequestParam {
    public String value();

    public Class<?> paramClazz() default String.class;

    public boolean allowNull() default true;

    public String paramFormat() default "{0}";

    public boolean needEncode() default false;

    public boolean isMd5() default false;

    public boolean needConnectToSuggestURL() default true;
}
