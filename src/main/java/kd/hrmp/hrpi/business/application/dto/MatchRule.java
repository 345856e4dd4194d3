/*
 * Holds one matching rule: a match type, the entity it applies to, and the lists of entry-date and
 * exit-date field names to compare. Equality and hashing look only at the entity number. In a set
 * or as a map key, two rules for the same entity therefore count as one, whatever their type or
 * date fields.
 */
package kd.hrmp.hrpi.business.application.dto;

import java.util.List;
import java.util.Objects;

public class MatchRule {
    private String matchType;
    private String entityNumber;
    private List<String> matchEntryDateFields;
    private List<String> matchExitDateFields;

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getMatchEntryDateFields() {
        return matchEntryDateFields;
    }

    public void setMatchEntryDateFields(List<String> matchEntryDateFields) {
        this.matchEntryDateFields = matchEntryDateFields;
    }

    public List<String> getMatchExitDateFields() {
        return matchExitDateFields;
    }

    public void setMatchExitDateFields(List<String> matchExitDateFields) {
        this.matchExitDateFields = matchExitDateFields;
    }

    public MatchRule(String matchType, String entityNumber, List<String> matchEntryDateFields, List<String> matchExitDateFields) {
        this.matchType = matchType;
        this.entityNumber = entityNumber;
        this.matchEntryDateFields = matchEntryDateFields;
        this.matchExitDateFields = matchExitDateFields;
    }

    /**
     * Compares entityNumber alone. For example, rules with types "A" and "B" for the same entity
     * number are equal, so adding both to a HashSet keeps only the first one added.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MatchRule matchRule = (MatchRule) o;
        return Objects.equals(entityNumber, matchRule.entityNumber);
    }

    /**
     * Hashes entityNumber alone to stay consistent with equals; a null number hashes to 0.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(entityNumber);
    }

}
