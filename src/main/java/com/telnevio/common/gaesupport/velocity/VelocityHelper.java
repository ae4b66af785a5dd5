/*
 * Keeps one shared Velocity engine, created when the class loads and configured to read every
 * template through BlobResourceLoader. Templates are rendered either straight into an HTTP
 * response or into a returned string. Both paths build a fresh context from the caller's map plus
 * date, number and escape tools. Initialisation errors are only logged, so a broken engine shows
 * up later, when a template is fetched.
 */
package com.telnevio.common.gaesupport.velocity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.EscapeTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Rendering and debugging Velocity text output
 * 
 */
public final class VelocityHelper {

  private static final Logger LOG = LoggerFactory.getLogger(VelocityHelper.class);

  /**
   * getInstance assigns velocityEngine inside init and then returns it, so this field ends up
   * holding that same engine; if init fails after the constructor runs, it holds an engine that
   * was never initialised.
   */
  private static VelocityEngine velocityEngine = getInstance();

  private VelocityHelper() {
  }

  private static VelocityEngine getInstance() {
    if (velocityEngine == null) {
      try {
        init();
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
      }
    }

    return velocityEngine;
  }

  private static void init() throws Exception {
    LOG.info("Initializing Velocity");
    velocityEngine = new VelocityEngine();
    Properties velocityProperties = new Properties();
    // The loader is registered under the name "class", so the class.resource.loader.* keys must
    // use that same prefix to configure it.
    velocityProperties.put("resource.loader", "class");
    velocityProperties.put("class.resource.loader.description", "Blob Store Resource Loader");
    velocityProperties.put("class.resource.loader.class", "com.telnevio.common.gaesupport.velocity.BlobResourceLoader");
    velocityEngine.init(velocityProperties);
  }

  public static void renderTemplate(final String templName, Map<String, Object> model,
      HttpServletResponse response) throws ResourceNotFoundException, ParseErrorException,
      Exception {
    // Defaults to plain UTF-8 text; HTML output needs the overload that takes a content type.
    renderTemplate(templName, model, response, "text/plain; charset=UTF-8");

  }

  public static void renderTemplate(final String templName, Map<String, Object> model,
      HttpServletResponse response, String contentType) throws ResourceNotFoundException,
      ParseErrorException, IOException {
    // The content type is set before getWriter so that the writer picks up its UTF-8 charset.
    response.setContentType(contentType);
    try {
      Template template = velocityEngine.getTemplate(templName, "UTF-8");
      PrintWriter writer = response.getWriter();
      template.merge(convert(model), writer);
      writer.close();
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (Exception ex) {
      LOG.error(ex.getMessage());
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
    }
  }

  public static String renderTemplateAsHtmlText(final String templName,
      Map<String, Object> model) throws ResourceNotFoundException, ParseErrorException, Exception {
    // Unlike renderTemplate, template and merge errors propagate to the caller here.
    Template template = velocityEngine.getTemplate(templName, "UTF-8");
    StringWriter result = new StringWriter();
    template.merge(convert(model), result);
    LOG.debug("text from {}: {}", templName, result.toString());
    return result.toString();
  }

  /**
   * Model entries are copied first and the three tools are put last, so a model key named
   * dateTool, numberTool or escapeTool is overwritten; a null map throws NullPointerException.
   */
  private static VelocityContext convert(Map<String, Object> models) {
    VelocityContext context = new VelocityContext();
    for (Map.Entry<String, Object> element : models.entrySet()) {
      context.put(element.getKey(), element.getValue());
    }
    context.put("dateTool", new DateTool());
    context.put("numberTool", new NumberTool());
    context.put("escapeTool", new EscapeTool());

    return context;
  }

}
