/*
 * Implements the account service as a Spring service over UserAccountDao, adding audit fields and
 * versioning on writes. Creates stamp creator, updater, both dates and version 1; updates check
 * the stored version, bump it and keep the creation fields. Token and social lookups build a
 * UserAccount holding only the searched fields and query by example, returning the first match or
 * null. Reads and paging go straight to the DAO.
 */
package com.telnevio.security.service;

import com.telnevio.common.ObjectNotFoundException;
import com.telnevio.common.ObjectStateChangedSinceLastRequestException;
import com.telnevio.common.ResponseList;
import com.telnevio.security.dao.UserAccountDao;
import com.telnevio.security.domain.Session;
import com.telnevio.security.domain.UserAccount;
import com.telnevio.security.interceptor.SecurityModule;
import com.telnevio.security.web.Helper;

import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "userAccountServiceImpl")
public class UserAccountServiceImpl implements UserAccountService {

    private static final Logger LOG = LoggerFactory.getLogger(UserAccountServiceImpl.class);

    @Autowired
    private UserAccountDao dao;

    @Transactional
    @Override
    public void create(UserAccount domain) {
        // One timestamp serves as both created and updated date, so a new record shows them equal.
        // The current user id is stored as a string, or null when Helper reports none.
        Date currentDate = new Date();
        String userId = Helper.getCurrentUserId() == null ? null : String.valueOf(Helper.getCurrentUserId());
        domain.setCreatedBy(userId);
        domain.setCreatedDate(currentDate);
        domain.setUpdatedDate(currentDate);
        domain.setUpdatedBy(userId);
        domain.setVersion(1L);

        dao.add(domain);
        LOG.debug("domain created with new id {}", domain.getId());
    }

    @Transactional
    @Override
    public void create(Collection<UserAccount> domains) {
        // Batch variant: all accounts share the same timestamp and user id, and are added in one
        // DAO call inside the transaction.
        Date currentDate = new Date();
        String userId = Helper.getCurrentUserId() == null ? null : String.valueOf(Helper.getCurrentUserId());
        for (UserAccount domain : domains) {
            domain.setCreatedBy(userId);
            domain.setCreatedDate(currentDate);
            domain.setUpdatedDate(currentDate);
            domain.setUpdatedBy(userId);
            domain.setVersion(1L);
        }
        dao.add(domains);
    }

    @Override
    public UserAccount findById(Long id) {
        return dao.findById(id);
    }

    @Transactional
    @Override
    public void update(UserAccount domain) {
        // Optimistic locking: the incoming version must equal the stored one. Example: stored 3
        // and incoming 3 is saved as 4; incoming 2 throws
        // ObjectStateChangedSinceLastRequestException. If the stored version is null the check and
        // increment are skipped and the caller's version is kept.
        UserAccount domainExisting = findById(domain.getId());
        if (domainExisting == null) {
            throw new ObjectNotFoundException(String.format("The item [%s] is not existed ! ", domain.getId()));
        }

        LOG.debug("update domain : check existing version : {} domain version : {} ", domainExisting.getVersion(),
                domain.getVersion());
        if (domainExisting.getVersion() != null && !domainExisting.getVersion().equals(domain.getVersion())) {
            throw new ObjectStateChangedSinceLastRequestException("Object changed since last view");
        }

        if (domainExisting.getVersion() != null) {
            domain.setVersion(domainExisting.getVersion() + 1);
        }
        // Creation fields always come from the stored record, so callers cannot change them
        // through update.
        domain.setCreatedBy(domainExisting.getCreatedBy());
        domain.setCreatedDate(domainExisting.getCreatedDate());
        // updatedBy is the session's account id when a session with one exists, otherwise the id
        // of the account being updated.
        Session session = SecurityModule.getCurrentSession();
        if (session != null && session.getUserAccountId() != null) {
            domain.setUpdatedBy(session.getUserAccountId().toString());
        } else {
            domain.setUpdatedBy(domain.getId().toString());
        }
        domain.setUpdatedDate(new Date());
        dao.update(domain);
    }

    @Override
    public Collection<UserAccount> findBySocialProviderAndId(String social, String providerUserId) {
        UserAccount domain = new UserAccount();
        domain.setSocialProvider(social);
        domain.setSocialProviderUserId(providerUserId);
        return dao.findByFields(domain);
    }

    @Override
    public UserAccount findByUsername(String username) {
        return dao.findByClientId(username);
    }

    @Override
    public Collection<UserAccount> findByUsernames(Collection<String> usernames) {
        return dao.findByClientIds(usernames);
    }

    @Override
    public UserAccount findByResetPasswordToken(String resetToken) {
        // Query by example: only the token is set, so only it filters; with several matches the
        // first one the DAO returns is used.
        UserAccount userAccount = new UserAccount();
        userAccount.setPasswordResetToken(resetToken);
        Collection<UserAccount> list = dao.findByFields(userAccount);
        if (null != list && !list.isEmpty()) {
            return list.iterator().next();
        }
        return null;
    }

    @Override
    public UserAccount findByActivateAccountTokenAndState(String token, Long state) {
        // Matches on token and state together; null when nothing matches.
        UserAccount userAccountFilter = new UserAccount();
        userAccountFilter.setActivateAccountToken(token);
        userAccountFilter.setState(state);
        Collection<UserAccount> list = dao.findByFields(userAccountFilter);
        if (null != list && !list.isEmpty()) {
            return list.iterator().next();
        }
        return null;
    }

    @Override
    public ResponseList<UserAccount> getPageWithFields(UserAccount domain, int limit, String cursor) {
        // An empty cursor is treated like null before reaching the DAO; getPage below passes its
        // cursor unchanged.
        if (null == cursor || cursor.isEmpty()) {
            cursor = null;
        }
        LOG.debug("getPageWithFields limit : {} cursor : {}", limit, cursor);
        return dao.getPageWithFields(domain, limit, cursor);
    }

    @Override
    public ResponseList<UserAccount> getPage(int limit, String cursor) {
        LOG.debug("getPage limit : {} cursor : {}", limit, cursor);
        return dao.getPage(limit, cursor);
    }

    /**
     * Not declared in UserAccountService, so callers holding the interface cannot reach it.
     */
    public void delete(Long id) {
        dao.delete(id);
    }

    @Override
    public Collection<UserAccount> findByFields(UserAccount domain) {
        return dao.findByFields(domain);
    }

    @Override
    public UserAccountDao getDao() {
        return dao;
    }

}
