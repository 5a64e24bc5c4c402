/*
 * Checks the VAT and tax-number lookups of the SOAP service against a CompanyRegistryStub, started
 * once on REGISTRY_PORT, that the harness settings point the service at. vies() reduces an answer
 * to status, validity, name and address so that one list comparison checks them all. Tests match
 * the answers for fixed numbers and the requests recorded in the registry's log. The last test
 * swaps in a lookup service with an empty API key, checks that no request reaches the registry,
 * and puts the configured service back.
 */
package hu.evdalin.adelehu.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evdalin.adelehu.MiddlewareTestBase;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.registry.CompanyRegistryStub;

/**
 * Jobs of the company and VAT number lookup over SOAP, against the company-registry stand-in
 * (CegJelzo.BaseUrl, CegJelzo.ApiKey and CegJelzo.ClientId in the harness settings).
 */
class VatLookupJobsTest extends MiddlewareTestBase
{
    /**
     * Shared by all tests; its request log accumulates across them, so tests only check that lines
     * are present or compare sizes.
     */
    static CompanyRegistryStub registry;

    @BeforeAll
    static void registry() throws Exception
    {
        registry = new CompanyRegistryStub(REGISTRY_PORT, "test-key", "test-client");
        registry.start();
    }

    @AfterAll
    static void stopRegistry()
    {
        registry.stop();
    }

    static List<Object> vies(String number)
    {
        ViesAnswer a = soap.ViesCheckVat("HU", number);
        // Arrays.asList keeps null name and address in the list, which the unknown and malformed
        // cases expect.
        return Arrays.asList(a.Status, a.Valid, a.Name, a.Address);
    }

    @Test
    void viesCheckVat()
    {
        assertEquals(Arrays.asList("OK", true, "Minta Kereskedelmi Kft.", "1051 Budapest, Fő utca 12."), vies("12345676-2-41"));
        // A known number can answer OK with Valid false and still give the name and address.
        assertEquals(Arrays.asList("OK", false, "Régi Szolgáltató Bt.", "6720 Szeged, Kárász utca 5."), vies("23456787"));
        assertEquals(Arrays.asList("OK", false, null, null), vies("33333333"));
        // A malformed number gives an ERROR status that carries the registry's 400 message; the
        // line below checks that the registry answered 400.
        assertEquals(Arrays.asList("ERROR: invalid request: malformed tax number: 12345678", false, null, null), vies("12345678"));
        assertTrue(registry.log().contains("answer 400 {\"message\":\"malformed tax number: 12345678\"}"));
    }

    @Test
    void taxInfoWithAddressAndGroupMembers()
    {
        TaxInfoAnswer company = soap.GetTaxInfo("12345676-2-41");
        Customer c = company.Customer;
        // The whole house-number part lands in AddressHouseNumber, and the short number is given
        // back in its full tax-id form.
        assertEquals(Arrays.asList("OK", true, "Minta Kereskedelmi Kft.", "1051", "Budapest", "Fő", "utca", "12 A ép. 2 lh. 3 em. 4 ajtó", "12345676-2-41"),
                Arrays.asList(company.Status, company.Valid, c.CustomerName, c.AddressZip, c.AddressCity, c.AddressPublicPlace, c.AddressPublicPlaceType, c.AddressHouseNumber, c.Taxid));
        // This lookup returns another company's name and full tax id.
        TaxInfoAnswer group = soap.GetTaxInfo("17781231");
        assertEquals(Arrays.asList("OK", true, "Képviselő Tag Kft.", "22222222-2-41"),
                Arrays.asList(group.Status, group.Valid, group.Customer.CustomerName, group.Customer.Taxid));
        // Checks the exact search query and the X-Fields list that were sent.
        assertTrue(registry.log().contains("GET /api/v2/search?value=17781231&type=tax_number X-Fields=long_name,status_code,type,group_members,tax_number,nav_address"));
    }

    @Test
    void customerByTaxIdPrintsOnAnInvoice() throws Exception
    {
        Customer customer = soap.GetCustomerByTaxId("12345676");
        // Opened after the lookup, since printing the invoice needs an open day.
        openDayIfClosed();
        Document invoice = document(DocumentType.Invoice, 12700, item("Tanácsadás", 12700, 3));
        invoice.CustomerData = customer;
        invoice.Payments = List.of(cash(12700));
        assertEquals(ErrorType.errOK, soap.Document(invoice).Error.AdeleErrorType);
        // The device's BFI line must carry the looked-up customer fields in this order.
        assertTrue(device.log().stream().anyMatch(line -> line.startsWith("BFI;Minta Kereskedelmi Kft.;1051;Budapest;Fő;utca;12 A ép. 2 lh. 3 em. 4 ajtó;12345676-2-41;")));
    }

    @Test
    void withoutApiKeyNothingIsCalled()
    {
        CegjelzoCheckVatService configured = drv.getCegjelzoCheckVatService();
        String base = ctx.getEnvironment().getProperty("CegJelzo.BaseUrl");
        // Replaces the driver's lookup service with one that has an empty API key, keeping the
        // same base URL and client id.
        ReflectionTestUtils.setField(drv, "cegjelzoCheckVatService", new CegjelzoCheckVatService(base, "", ctx.getEnvironment().getProperty("CegJelzo.ClientId")));
        int requests = registry.log().size();
        try
        {
            assertEquals(CegjelzoCheckVatService.STATUS_NOT_CONFIGURED, soap.ViesCheckVat("HU", "12345676").Status);
            assertEquals(CegjelzoCheckVatService.STATUS_NOT_CONFIGURED, soap.GetTaxInfo("12345676").Status);
        }
        finally
        {
            // The configured service is put back even if an assertion fails, since other tests
            // share the driver.
            ReflectionTestUtils.setField(drv, "cegjelzoCheckVatService", configured);
        }
        // An unchanged log size shows that neither call sent a request.
        assertEquals(requests, registry.log().size());
    }
}
