package ch.usp.core.waap.spec.v1.render.crs.rule.except;

import lombok.Value;

/**
 * An id below 1000 is a rule category and stands for all rule ids of that category, e.g. 942 for
 * 942000-942999; any other id stands for itself.
 */
public final class RuleCategoryIds {
    private static final int CATEGORY_ID_LIMIT = 1000;

    private RuleCategoryIds() {
        // utility
    }

    public static RuleIdsRange toRuleIdsRange(int id) {
        if (id < CATEGORY_ID_LIMIT) {
            return new RuleIdsRange(id * CATEGORY_ID_LIMIT, id * CATEGORY_ID_LIMIT + CATEGORY_ID_LIMIT - 1);
        }
        return new RuleIdsRange(id, id);
    }

    @Value
    public static class RuleIdsRange {
        int from;
        int to;

        public boolean isPointRange() {
            return from == to;
        }
    }
}
