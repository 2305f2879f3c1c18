// Stand-in of the kd.bos platform (not its code): one field mapping of a conversion rule.
package kd.bos.entity.botp;

public class FieldMapItem {
    private final String targetFieldKey;
    private final String convertType;
    private final String sourceFieldKey;
    private final String formula;

    /** convertType: "SourceField" maps sourceFieldKey, other types use formula. */
    public FieldMapItem(String targetFieldKey, String convertType, String sourceFieldKey, String formula) {
        this.targetFieldKey = targetFieldKey;
        this.convertType = convertType;
        this.sourceFieldKey = sourceFieldKey;
        this.formula = formula;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public String getConvertType() {
        return convertType;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public String getFormula() {
        return formula;
    }
}
