/*
 * Application-scoped bean that declares no members, so injecting it brings no behavior.
 */
package com.cysalio.vnnjsonobjects;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Default
@ApplicationScoped
public class ResponseParser {
}
