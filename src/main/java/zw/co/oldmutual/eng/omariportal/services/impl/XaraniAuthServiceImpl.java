/*
 * Gets a Xarani access token and caches it in XaraniAuthRepository. getAccessToken returns the
 * access value of the first stored record and logs in only when the store is empty. login posts
 * the configured username and password, replaces all stored records with the reply and returns its
 * access value, or null when the reply is empty. resetToken clears the store, so the next
 * getAccessToken logs in again.
 */
package zw.co.oldmutual.eng.omariportal.services.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import zw.co.oldmutual.eng.omariportal.dtos.requests.XaraniAuthRequest;
import zw.co.oldmutual.eng.omariportal.models.XaraniAuth;
import zw.co.oldmutual.eng.omariportal.repos.XaraniAuthRepository;
import zw.co.oldmutual.eng.omariportal.services.inter.IXaraniAuthService;

@Service
public class XaraniAuthServiceImpl implements IXaraniAuthService {
    private static final Logger log = LoggerFactory.getLogger(XaraniAuthServiceImpl.class);

    @Value("${xarani.auth.url}")
    private String BASE_URL;

    /**
     * Appended straight to the configured base URL, so that URL must end with a slash.
     */
    private static final String AUTH_URL = "service/token/";

    @Value("${xarani.auth.username}")
    private String AUTH_USERNAME;

    @Value("${xarani.auth.password}")
    private String AUTH_PASSWORD;

    private final RestTemplate restTemplate = new RestTemplate();
    private final XaraniAuthRepository xaraniAuthRepository;

    private String login() {
        XaraniAuth res = restTemplate.postForObject(
                BASE_URL + AUTH_URL,
                new XaraniAuthRequest(AUTH_USERNAME, AUTH_PASSWORD),
                XaraniAuth.class);

        if (res != null) {
            // Deleting first leaves the new reply as the only stored record, the one
            // getAccessToken reads.
            xaraniAuthRepository.deleteAll();
            xaraniAuthRepository.save(res);
            log.info("Successfully logged in to Xarani");
            return res.getAccess();
        } else {
            log.error("Failed to log in to Xarani");
            return null;
        }
    }

    @Override
    public String getAccessToken() {
        List<XaraniAuth> res = xaraniAuthRepository.findAll();
        if (res.isEmpty())
            return login();
        return res.get(0).getAccess();
    }

    @Override
    public void resetToken() {
        xaraniAuthRepository.deleteAll();
    }

    public XaraniAuthServiceImpl(final XaraniAuthRepository xaraniAuthRepository) {
        this.xaraniAuthRepository = xaraniAuthRepository;
    }
}
