package ch.usp.core.waap.spec.v1.render.crs.rule.sets;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One CRS rule of the rule metadata resource: its id and the phase it runs in.
 */
@Data
@NoArgsConstructor
public class RuleDefinitionRaw {
    private int id;
    private int phase;
}
