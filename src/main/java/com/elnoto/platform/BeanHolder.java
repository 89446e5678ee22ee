/*
 * Static lookup into the current CDI container for code that cannot use injection, such as Quartz
 * jobs; the second form narrows the match by qualifier annotations, and get fails when no bean or
 * more than one bean matches.
 */
package com.elnoto.platform;

import javax.enterprise.inject.spi.CDI;
import javax.enterprise.util.AnnotationLiteral;

public class BeanHolder {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object getBean(Class type) {
	return CDI.current().select(type).get();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object getBean(Class type, AnnotationLiteral[] qualifiers) {
	return CDI.current().select(type, qualifiers).get();
    }
}
