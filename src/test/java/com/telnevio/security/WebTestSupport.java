/*
 * Starts a web application context from one of the module's configs plus WebConfig, which adds
 * SecurityModule as the MVC interceptor. When a DataSource is given, it is registered as the
 * "dataSource" bean before refresh; after refresh, the constructor sets the default rule and the
 * one client credential the tests use. The static builders put every path under /api with a fixed
 * Host. call and failure run the requests, and clientToken, signUp, login and adminToken chain
 * them into the usual setup steps.
 */
package com.telnevio.security;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnevio.security.interceptor.HttpAction;
import com.telnevio.security.interceptor.SecurityModule;
import com.telnevio.security.service.ClientCredentials;
import com.telnevio.security.service.UserSecurityService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * A host as the README describes it: one of the module's configs, a DataSource, SecurityModule as
 * the interceptor with its rules loaded, and requests under /api.
 */
public class WebTestSupport {

    /**
     * The one client app the constructor registers, used by clientToken().
     */
    public static final String CLIENT_ID = "test-app";
    public static final String CLIENT_SECRET = "test-secret";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public final AnnotationConfigWebApplicationContext context;
    public final MockMvc mvc;
    public final UserSecurityService service;

    /**
     * Adds SecurityModule to the MVC interceptor chain, so every request goes through it.
     */
    @Configuration
    @EnableWebMvc
    public static class WebConfig implements WebMvcConfigurer {
        @Bean
        public SecurityModule securityModule() {
            return new SecurityModule();
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // Calling the @Bean method inside a @Configuration class returns the context's bean,
            // so the rule set on that bean in the constructor reaches this interceptor.
            registry.addInterceptor(securityModule());
        }
    }

    public WebTestSupport(Class<?> moduleConfig, DataSource dataSource) {
        context = new AnnotationConfigWebApplicationContext();
        context.setServletContext(new MockServletContext());
        context.register(moduleConfig, WebConfig.class);
        if (dataSource != null) {
            // Registered through a post-processor so the singleton exists before refresh creates
            // beans that need it.
            context.addBeanFactoryPostProcessor(factory -> factory.registerSingleton("dataSource", dataSource));
        }
        context.refresh();
        context.getBean(SecurityModule.class).setDefaultAuthorization(HttpAction.ALL, "/api/*", "ROLE_ADMIN");
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        service = context.getBean(UserSecurityService.class);
        // test-app gets a fixed-policy session lasting 3600 seconds.
        service.setClientCredentials(Collections.singletonList(
                new ClientCredentials(CLIENT_ID, CLIENT_SECRET, UserSecurityService.ExpirePolicy.FIXED, 3600L)));
    }

    public static DataSource h2(String name, String mode, String schema) {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive when no connection is open; without
        // it, the database would be lost between the connections SimpleDriverDataSource opens one
        // by one.
        SimpleDriverDataSource dataSource = new SimpleDriverDataSource(new org.h2.Driver(),
                "jdbc:h2:mem:" + name + ";MODE=" + mode + ";DB_CLOSE_DELAY=-1", "sa", "");
        // The schema script runs on every call, against the database named by name.
        new ResourceDatabasePopulator(new ClassPathResource(schema)).execute(dataSource);
        return dataSource;
    }

    public static MockHttpServletRequestBuilder get(String path) {
        // The servlet path "/api" matches the /api prefix added to the path, and the Host header
        // fixes localhost:8080 as the host used in mailed links.
        return MockMvcRequestBuilders.get("/api" + path).servletPath("/api").header("Host", "localhost:8080");
    }

    public static MockHttpServletRequestBuilder post(String path) {
        return MockMvcRequestBuilders.post("/api" + path).servletPath("/api").header("Host", "localhost:8080");
    }

    public static MockHttpServletRequestBuilder bearer(MockHttpServletRequestBuilder request, String token) {
        return request.header("Authorization", "Bearer " + token);
    }

    public JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        MvcResult result = mvc.perform(request).andReturn();
        String body = result.getResponse().getContentAsString();
        // An empty body answers null instead of a parse error.
        return body.isEmpty() ? null : MAPPER.readTree(body);
    }

    /**
     * The request fails with the given exception of the module.
     */
    public <T extends Throwable> T failure(Class<T> type, MockHttpServletRequestBuilder request) {
        try {
            mvc.perform(request);
        } catch (Exception e) {
            // Exceptions thrown by a handler arrive wrapped in the one MockMvc throws, so the
            // cause is checked; a request that completes without throwing ends in fail.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            assertTrue("unexpected " + cause, type.isInstance(cause));
            return type.cast(cause);
        }
        fail("expected " + type.getSimpleName());
        return null;
    }

    public String clientToken() throws Exception {
        return clientToken(CLIENT_ID, CLIENT_SECRET);
    }

    public String clientToken(String clientId, String secret) throws Exception {
        String basic = Base64.getEncoder().encodeToString(
                (clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
        return call(post("/oauth2/token").param("grant_type", "client_credentials")
                .header("Authorization", "Basic " + basic)).get("accessToken").asText();
    }

    public JsonNode signUp(String clientToken, String username, String password) throws Exception {
        return call(bearer(post("/oauth2/v1/user"), clientToken)
                .param("username", username).param("password", password).param("appType", "3"));
    }

    public JsonNode login(String clientToken, String username, String password) throws Exception {
        return call(bearer(post("/oauth2/token"), clientToken).param("grant_type", "password")
                .param("username", username).param("password", password));
    }

    /**
     * A user with ROLE_ADMIN, logged in; answers its token.
     */
    public String adminToken(String clientToken, String username) throws Exception {
        // The password is fixed; the roles are then set directly through the service, and only the
        // login after that yields a session carrying ROLE_ADMIN.
        long id = signUp(clientToken, username, "admin-pass").get("userId").asLong();
        service.updateUserRoles(null, id, java.util.Arrays.asList("ROLE_USER", "ROLE_ADMIN"));
        return login(clientToken, username, "admin-pass").get("accessToken").asText();
    }
}
