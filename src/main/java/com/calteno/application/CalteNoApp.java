/*
 * Application type that BaseArrayAdapter casts to; it adds nothing to AppBase.
 */
package com.calteno.application;

public class CalteNoApp extends AppBase {

}
