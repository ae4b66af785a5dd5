/*
 * Contract for storing, updating and looking up user accounts by id, username, social login, reset
 * or activation token, or example fields, plus cursor-based paging; getDao exposes the underlying
 * data access object.
 */
package com.telnevio.security.service;

import com.telnevio.common.ResponseList;
import com.telnevio.security.dao.UserAccountDao;
import com.telnevio.security.domain.UserAccount;

import java.util.Collection;

public interface UserAccountService {

    public void create(UserAccount user);

    public void create(Collection<UserAccount> users);

    public UserAccount findById(Long id);

    public void update(UserAccount user);

    public Collection<UserAccount> findBySocialProviderAndId(String social, String providerUserId);

    public UserAccount findByUsername(String username);

    public Collection<UserAccount> findByUsernames(Collection<String> usernames);

    public UserAccount findByResetPasswordToken(String resetToken);

    public UserAccount findByActivateAccountTokenAndState(String token, Long state);

    /**
     * Pages accounts matching the fields set on userFilter, pageSize at a time, continuing from
     * cursor.
     */
    public ResponseList<UserAccount> getPageWithFields(UserAccount userFilter, int pageSize, String cursor);

    public ResponseList<UserAccount> getPage(int pageSize, String cursor);

    public UserAccountDao getDao();

    public Collection<UserAccount> findByFields(UserAccount userFilter);

}
