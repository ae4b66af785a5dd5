/*
 * Contract for handling a named task from multi-valued string parameters, returning any object.
 */
package com.telnevio.common.gaesupport.web;

import java.util.Map;

public interface AdminTask {
  
  Object processTask(String name, Map<String, String[]> parameters);

}
