/*
 * Sets up the example web app around the security module: a JDBC DataSource whose schema script
 * runs when the bean is built, SecurityModule registered as an MVC interceptor, a Jackson
 * converter built on SkipNullObjectMapper, and the error mapping imported from ExceptionAdvice.
 * After the context is refreshed, start sets the default authorization rule, stores the client
 * app, and then creates the admin account under that client if the admin is missing. Every value
 * comes from a JVM system property read through setting, with a default for local use.
 */
package com.telnevio.example;

import com.telnevio.common.web.SkipNullObjectMapper;
import com.telnevio.security.config.UserServiceNoneGaeConfig;
import com.telnevio.security.domain.UserAccount;
import com.telnevio.security.interceptor.HttpAction;
import com.telnevio.security.interceptor.SecurityModule;
import com.telnevio.security.interceptor.UserRole;
import com.telnevio.security.service.ClientCredentials;
import com.telnevio.security.service.UserAccountService;
import com.telnevio.security.service.UserSecurityService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The host's part: a MariaDB DataSource, SecurityModule as the interceptor with its rules, JSON
 * through SkipNullObjectMapper, one client app and an admin account. Settings are system
 * properties, each with a localhost default.
 */
@Configuration
@EnableWebMvc
@Import({ UserServiceNoneGaeConfig.class, ExceptionAdvice.class })
public class ExampleConfig implements WebMvcConfigurer {

    @Autowired
    private UserSecurityService userSecurityService;

    @Autowired
    private UserAccountService userAccountService;

    // Falls back to the default only when the property is unset; for example, without -Dclient.id
    // the client id is example-app.
    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    @Bean
    public DataSource dataSource() {
        // The URL, user and password are each read separately, so any one of them can be
        // overridden alone.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(
                setting("db.url", "jdbc:mariadb://localhost:3306/security"),
                setting("db.user", "security"), setting("db.password", "security"));
        dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
        // The script runs against the new DataSource each time this bean is built, before it is
        // returned, so the tables exist by the time start queries accounts.
        new ResourceDatabasePopulator(new ClassPathResource("security-schema-mysql.sql")).execute(dataSource);
        return dataSource;
    }

    @Bean
    public SecurityModule securityModule() {
        return new SecurityModule();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Because the class is a @Configuration, Spring hands back its singleton from
        // securityModule(), so the module registered here is the same instance that start
        // configures.
        registry.addInterceptor(securityModule());
    }

    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        SkipNullObjectMapper mapper = new SkipNullObjectMapper();
        mapper.init();
        // Adding a converter to this list means Spring does not register its default converters,
        // so JSON goes through this mapper.
        converters.add(new MappingJackson2HttpMessageConverter(mapper));
    }

    @EventListener
    public void start(ContextRefreshedEvent event) {
        securityModule().setDefaultAuthorization(HttpAction.ALL, "/api/*", UserRole.ROLE_ADMIN);
        // parseBoolean gives true only for the text true, in any letter case; any other value,
        // such as yes, gives false.
        userSecurityService.setActivatedNewAccountEnable(Boolean.parseBoolean(setting("account.activation", "false")));

        String clientId = setting("client.id", "example-app");
        // valueOf needs the exact constant name (FIXED or LAST_ACCESS), or it throws and startup
        // fails; the default 3600 gives one-hour sessions to users who log in under this client.
        userSecurityService.setClientCredentials(Collections.singletonList(new ClientCredentials(clientId,
                setting("client.secret", "example-secret"),
                UserSecurityService.ExpirePolicy.valueOf(setting("client.policy", "LAST_ACCESS")),
                Long.valueOf(setting("client.expireInSeconds", "3600")))));

        String adminName = setting("admin.username", "admin@example.com");
        // The guard makes repeated refresh events and restarts create the admin only once.
        if (userAccountService.findByUsername(adminName) == null) {
            // The client account must exist before this line, which setClientCredentials above
            // ensures, because the new admin takes its id as parent and its session lifetime from
            // it.
            UserAccount client = userAccountService.findByUsername(clientId);
            // STATE_ACTIVE makes the call log the admin in at once; only the user id of the
            // returned token is used.
            Long adminId = userSecurityService.createNewUserNamePasswordAccount(adminName,
                    setting("admin.password", "admin-password"), client, UserSecurityService.STATE_ACTIVE,
                    "en_US", "http://localhost", UserSecurityService.APP_TYPE_WEB).getUserId();
            // The acting user id is null because no user triggers this; the list replaces the
            // account's initial ROLE_USER-only roles.
            userSecurityService.updateUserRoles(null, adminId, Arrays.asList(UserRole.ROLE_USER, UserRole.ROLE_ADMIN));
        }
    }
}
