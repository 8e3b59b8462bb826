/*
 * Checks CABS personal detail rows against an HTTP service by ID number and turns each JSON map
 * reply into a VerifyResponse tagged DIRECT. verifyBatch loads a batch's rows that have no match
 * result yet and returns one response per row, in row order, without matching them.
 * matchAllUnmatchedPersonalDetails loads every unmatched row of the unit through VerificationUtils
 * and hands each fresh response to its match method. Each verify call builds its own WebClient and
 * blocks until the reply arrives.
 */
package zw.co.oldmutual.eng.omariportal.services.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.services.inter.IVerificationService;
import zw.co.oldmutual.eng.omariportal.utils.VerificationUtils;
import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;
import zw.co.oldmutual.eng.omariportal.xarani_api.repos.BusinessUnitRepository;

@Service
public class DirectVerificationService implements IVerificationService {
    private static final Logger log = LoggerFactory.getLogger(DirectVerificationService.class);
    private static final String BU_CODE = "CABS";
    /**
     * Set on every response built by verify, so callers can tell which service produced it.
     */
    private static final String SOURCE = "DIRECT";
    private final PersonalDetailsRepository personalDetailsRepository;
    private final BusinessUnitRepository businessUnitRepository;
    private final VerificationUtils verificationUtils;

    /**
     * The request URI is this value with the ID number appended directly, so any separator the
     * service needs must already be at its end.
     */
    @Value("${direct.base.url}")
    private String BASE_URL;

    @Override
    public List<VerifyResponse> verifyBatch(Long batchId) {
        // The Optional is only unwrapped when the query below needs it, so an absent unit raises a
        // RuntimeException there, before any HTTP call.
        Optional<BusinessUnit> businessUnit = businessUnitRepository.findByCode(BU_CODE);
        log.info("Business Code" + BU_CODE);
        log.info("Business Unit::::  {}", businessUnit);

        List<VerifyResponse> verifyResponses = new ArrayList<>();

        // The repository method, as its name states, filters by batch id, business unit and a null
        // match result, so rows matched earlier are left out.
        List<PersonalDetail> personalDetails = personalDetailsRepository.findAllByBatch_IdAndBusinessUnitAndMatchResultIsNull(
                batchId,
                businessUnit.orElseThrow(() -> new RuntimeException("Business unit not found for " + BU_CODE + " business unit"))
        );

        // Rows are verified one after another, and a null from verify is added as is, so the list
        // keeps one entry per row; an exception from the HTTP call ends the method without
        // returning a partial list.
        for (PersonalDetail personalDetail : personalDetails) {
            verifyResponses.add(verify(personalDetail));
        }

        return verifyResponses;
    }

    @Override
    public void matchAllUnmatchedPersonalDetails() {
        Optional<BusinessUnit> businessUnit = businessUnitRepository.findByCode(BU_CODE);
        log.info("Business Code" + BU_CODE);

        // Each verify result is passed to match straight away, so an exception from verify stops
        // the rest of the loop.
        List<PersonalDetail> personalDetails = verificationUtils.findAllUnmatchedPersonalDetailsByBusinessUnit(businessUnit.
                orElseThrow(() -> new RuntimeException("Business unit not found"))
        );

        log.info("Personal Details Size::::  {}", personalDetails.size());

        for (PersonalDetail personalDetail : personalDetails) {
            VerifyResponse verifyResponse = verify(personalDetail);
            // A null response or a blank field makes match throw; the row stays unmatched for the
            // next run and the loop goes on.
            try {
                verificationUtils.match(personalDetail, verifyResponse);
            } catch (Exception e) {
                log.error("Error while matching personal detail with id number {}: {}", personalDetail.getIdNumber(), e.getMessage());
            }
        }
    }

    /**
     * Returns null when the reply body is empty; an error status from retrieve reaches the caller
     * as an exception. A key missing from the map becomes an empty string rather than null, e.g. a
     * reply without DateOfDeath gives dateOfDeath "".
     */
    public VerifyResponse verify(PersonalDetail personalDetail) {
        WebClient webClient = getWebClient();

        VerifyResponse verifyResponse = null;

        // The raw HashMap holds values as parsed JSON types, such as numbers, which is why each
        // one is turned into text with toString below.
        HashMap res = webClient.get()
                .uri(BASE_URL + personalDetail.getIdNumber())
                .retrieve()
                .bodyToMono(HashMap.class)
                .block();

        log.info("Response from direct verification: {}", res);

        if (res != null) {
            verifyResponse = VerifyResponse.builder()
                    .sex(res.get("Sex") != null ? res.get("Sex").toString() : "")
                    .dateOfBirth(res.get("DateOfBirth") != null ? res.get("DateOfBirth").toString() : "")
                    .personNo(res.get("PersonNo") != null ? res.get("PersonNo").toString() : "")
                    .status(res.get("Status") != null ? res.get("Status").toString() : "")
                    .surname(res.get("Surname") != null ? res.get("Surname").toString() : "")
                    .firstName(res.get("FirstName") != null ? res.get("FirstName").toString() : "")
                    .source(SOURCE)
                    .lastRefreshedTime("N/A")
                    .dateOfDeath(res.get("DateOfDeath") != null ? res.get("DateOfDeath").toString() : "")
                    .build();
        }

        return verifyResponse;
    }

    private WebClient getWebClient() {
        return WebClient.builder()
                .baseUrl(BASE_URL)
                .defaultHeader("accept", "application/json")
                .build();
    }

    /**
     * Spring passes the three dependencies here; BASE_URL is filled from direct.base.url after
     * construction.
     */
    public DirectVerificationService(final PersonalDetailsRepository personalDetailsRepository,
                                     final BusinessUnitRepository businessUnitRepository, final VerificationUtils verificationUtils) {
        this.personalDetailsRepository = personalDetailsRepository;
        this.businessUnitRepository = businessUnitRepository;
        this.verificationUtils = verificationUtils;
    }
}
