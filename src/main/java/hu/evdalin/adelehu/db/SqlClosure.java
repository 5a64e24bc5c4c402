/*
 * Lombok adds getters, setters, equality and a constructor whose parameters follow this field
 * order.
 */
package hu.evdalin.adelehu.db;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SqlClosure {
    int id;
    String ap;
    int fiscalday;
    java.util.Date closuredate;
    double value_gt;
    double value_vata;
    double value_vatb;
    double value_vatc;
    double value_vatd;
    double value_vate;
}
