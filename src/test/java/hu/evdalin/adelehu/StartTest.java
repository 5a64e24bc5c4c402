/*
 * Checks the shared middleware start: the captured Spring context is active, the driver's CHDU
 * status check answers errOK, and the device stub logged a line containing ?ST.
 */
package hu.evdalin.adelehu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evdalin.adelehu.service.ErrorType;

import org.junit.jupiter.api.Test;

class StartTest extends MiddlewareTestBase
{
    @Test
    void contextStartsAgainstTheDeviceAndPublishesTheService()
    {
        assertTrue(ctx.isActive());
        assertEquals(ErrorType.errOK, drv.CheckCHDUStatusExt(false, false, false).AdeleErrorType);
        assertTrue(device.log().stream().anyMatch(line -> line.contains("?ST")));
    }
}
