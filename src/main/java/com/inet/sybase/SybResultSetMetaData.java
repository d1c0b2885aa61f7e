package com.inet.sybase;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The description of the columns of a SybResultSet. SybConnection.readPacket fills the package
 * fields from the format tokens of the reply; the JDBC answers follow from the TDS type of each
 * column.
 */
public class SybResultSetMetaData implements ResultSetMetaData {

    /** Column names, one per column. */
    String[] columnNames;

    /** The names findColumn compares (the label where the server sent one), built on first use. */
    String[] nameIndex;

    /** TDS data types. */
    int[] columnTypes;

    /** User types of the server. */
    int[] userTypes;

    /** Status bits of the column formats. */
    int[] statuses;

    /** Maximum lengths. */
    int[] columnLengths;

    /** Scales, the digits after the decimal point. */
    int[] scales;

    /** Precisions of decimal and numeric columns. */
    int[] precisions;

    /** Table names, per column in the extended row format, else the tables the column infos point into. */
    Object[] tableNames;

    /** Per column the index of its table in tableNames, -1 for an expression. */
    int[] tableIndexes;

    /** Catalog names, per column (extended row format only). */
    String[] catalogNames;

    /** Schema names, per column (extended row format only). */
    String[] schemaNames;

    /** Column labels, per column, null where none was sent (extended row format only). */
    String[] columnLabels;

    /** Hashes of the names, cached by SybResultSet.findColumn. */
    int[] columnNameHashes;

    /** The result set described. */
    private SybResultSet resultSet;

    // the kinds of column, indexes into the tables below
    private static final int CHAR = 0, VARCHAR = 1, TEXT = 2, BINARY = 3, VARBINARY = 4, IMAGE = 5, TINYINT = 6, SMALLINT = 7,
            INT = 8, BIGINT = 9, BIT = 10, REAL = 11, FLOAT = 12, SMALLDATETIME = 13, DATETIME = 14, SMALLMONEY = 15, MONEY = 16,
            DECIMAL = 17, NUMERIC = 18, UNICHAR = 19, UNIVARCHAR = 20;

    /**
     * The four tables below are indexed by kind, so each needs one entry per kind, in the order of
     * the constants above.
     */
    private static final int[] JDBC_TYPES = { Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.BINARY, Types.VARBINARY,
            Types.LONGVARBINARY, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.BIT, Types.REAL, Types.DOUBLE,
            Types.TIMESTAMP, Types.TIMESTAMP, Types.DECIMAL, Types.DECIMAL, Types.DECIMAL, Types.NUMERIC, Types.CHAR, Types.VARCHAR };

    private static final String[] TYPE_NAMES = { "char", "varchar", "text", "binary", "varbinary", "image", "tinyint", "smallint",
            "int", "bigint", "bit", "real", "float", "smalldatetime", "datetime", "smallmoney", "money", "decimal", "numeric",
            "unichar", "univarchar" };

    // precision and display size of the fixed kinds, 0 where they follow from the column
    private static final int[] PRECISIONS = { 0, 0, 0, 0, 0, 0, 3, 5, 10, 19, 1, 7, 15, 16, 23, 10, 19, 0, 0, 0, 0 };

    /**
     * Digits plus one for the sign where the kind is signed: int 10 + 1 = 11, bigint 19 + 1 = 20,
     * smallmoney 10 + sign + point = 12, money 19 + 2 = 21.
     */
    private static final int[] DISPLAY_SIZES = { 0, 0, 0, 0, 0, 0, 3, 6, 11, 20, 1, 14, 24, 16, 23, 12, 21, 0, 0, 0, 0 };

    // the classes decodeValue returns
    private static final String[] CLASS_NAMES = { "java.lang.String", "java.lang.String", "java.lang.String", "[B", "[B", "[B",
            "java.lang.Integer", "java.lang.Integer", "java.lang.Integer", "java.lang.Long", "java.lang.Boolean", "java.lang.Float",
            "java.lang.Double", "java.sql.Timestamp", "java.sql.Timestamp", "java.lang.Double", "java.lang.Double",
            "java.math.BigDecimal", "java.math.BigDecimal", "java.lang.String", "java.lang.String" };

    /**
     * The column arrays stay null until readPacket fills them, so no other method may be called
     * before then.
     */
    SybResultSetMetaData( SybStatement statement, SybResultSet resultSet ) {
        this.resultSet = resultSet;
    }

    /**
     * Maps a JDBC column index to the position in the column arrays.
     * 
     * @param column the first column is 1
     * @return the first column is 0
     */
    int getColumnIndex( int column ) throws SQLException {
        // Both 0 and negative indexes are rejected too; with 3 columns only 1 to 3 pass, and they
        // map to 0 to 2.
        if( column < 1 || column > columnNames.length ) {
            throw new SQLException( "[SybDriver] Column index out of range: " + column, "S1002" );
        }
        return column - 1;
    }

    /**
     * The name findColumn looks for at a position, the label where the server sent one.
     * 
     * @param pos the first column is 0
     */
    String columnName( int pos ) {
        // Built once on the first call, so the labels and names must be complete before findColumn
        // first runs.
        if( nameIndex == null ) {
            String[] names = new String[columnNames.length];
            for( int i = 0; i < names.length; i++ ) {
                // A label wins only if the label array exists and holds a non-null entry for this
                // column.
                names[i] = columnLabels != null && columnLabels[i] != null ? columnLabels[i] : columnNames[i];
            }
            nameIndex = names;
        }
        return nameIndex[pos];
    }

    /**
     * The kind of a column from its TDS type, its length and, for the types it tells apart, its user
     * type (1 char, 3 binary, 34 unichar, 35 univarchar).
     * 
     * @param c the first column is 0
     */
    private int kind( int c ) {
        // The nullable variable-length types (38, 109, 111, 110) tell their kinds apart only by
        // the length.
        switch( columnTypes[c] ) {
            case 47:
                return CHAR;
            case 39:
            case 175:
                return userTypes[c] == 1 ? CHAR : VARCHAR;
            case 35:
                return TEXT;
            case 45:
                return BINARY;
            case 34:
                return IMAGE;
            case 48:
                return TINYINT;
            case 52:
                return SMALLINT;
            case 56:
                return INT;
            case 38:
                // Any length other than 1, 2 or 8, including 4, gives INT.
                switch( columnLengths[c] ) {
                    case 1:
                        return TINYINT;
                    case 2:
                        return SMALLINT;
                    case 8:
                        return BIGINT;
                    default:
                        return INT;
                }
            case 50:
            case 104:
                return BIT;
            case 59:
                return REAL;
            case 62:
                return FLOAT;
            case 109:
                // 4 bytes is real, any other length is float.
                return columnLengths[c] == 4 ? REAL : FLOAT;
            case 58:
                return SMALLDATETIME;
            case 61:
                return DATETIME;
            case 111:
                return columnLengths[c] == 4 ? SMALLDATETIME : DATETIME;
            case 122:
                return SMALLMONEY;
            case 60:
                return MONEY;
            case 110:
                return columnLengths[c] == 4 ? SMALLMONEY : MONEY;
            case 106:
                return DECIMAL;
            case 108:
                return NUMERIC;
            default:
                // 37 varbinary and 225 longbinary, which holds unichar and univarchar too
                switch( userTypes[c] ) {
                    case 3:
                        return BINARY;
                    case 34:
                        return UNICHAR;
                    case 35:
                        return UNIVARCHAR;
                    default:
                        return VARBINARY;
                }
        }
    }

    public int getColumnCount() throws SQLException {
        return columnNames.length;
    }

    public boolean isAutoIncrement( int column ) throws SQLException {
        // status bit 0x40: identity column
        return ( statuses[getColumnIndex( column )] & 0x40 ) != 0;
    }

    public boolean isCaseSensitive( int column ) throws SQLException {
        // the character kinds
        int kind = kind( getColumnIndex( column ) );
        // Relies on the numbering: CHAR to TEXT are 0 to 2 and UNICHAR and UNIVARCHAR are the last
        // two, so a new kind must not go between them.
        return kind <= TEXT || kind >= UNICHAR;
    }

    public boolean isSearchable( int column ) throws SQLException {
        int kind = kind( getColumnIndex( column ) );
        return kind != TEXT && kind != IMAGE;
    }

    public boolean isCurrency( int column ) throws SQLException {
        int kind = kind( getColumnIndex( column ) );
        return kind == SMALLMONEY || kind == MONEY;
    }

    public int isNullable( int column ) throws SQLException {
        // status bit 0x20: nulls allowed
        return ( statuses[getColumnIndex( column )] & 0x20 ) != 0 ? columnNullable : columnNoNulls;
    }

    public boolean isSigned( int column ) throws SQLException {
        int kind = kind( getColumnIndex( column ) );
        // tinyint is unsigned
        return kind >= SMALLINT && kind <= NUMERIC && kind != BIT && kind != SMALLDATETIME && kind != DATETIME;
    }

    public int getColumnDisplaySize( int column ) throws SQLException {
        int c = getColumnIndex( column );
        int kind = kind( c );
        switch( kind ) {
            case DECIMAL:
            case NUMERIC:
                // sign and decimal point
                return precisions[c] + 2;
            case BINARY:
            case VARBINARY:
                // two hex digits per byte
                return columnLengths[c] * 2;
            default:
                // The variable kinds (character, text, image) have 0 in the table and take the
                // column length.
                return DISPLAY_SIZES[kind] != 0 ? DISPLAY_SIZES[kind] : columnLengths[c];
        }
    }

    public String getColumnLabel( int column ) throws SQLException {
        return columnName( getColumnIndex( column ) );
    }

    public String getColumnName( int column ) throws SQLException {
        return columnNames[getColumnIndex( column )];
    }

    public String getSchemaName( int column ) throws SQLException {
        int c = getColumnIndex( column );
        return schemaNames != null ? schemaNames[c] : "";
    }

    public int getPrecision( int column ) throws SQLException {
        int c = getColumnIndex( column );
        int kind = kind( c );
        if( kind == DECIMAL || kind == NUMERIC ) {
            return precisions[c];
        }
        // Kinds with 0 in the table fall back to the length, as in getColumnDisplaySize.
        return PRECISIONS[kind] != 0 ? PRECISIONS[kind] : columnLengths[c];
    }

    public int getScale( int column ) throws SQLException {
        return scales[getColumnIndex( column )];
    }

    public String getTableName( int column ) throws SQLException {
        int c = getColumnIndex( column );
        if( tableIndexes != null ) {
            // the column infos point into the table names
            int table = tableIndexes[c];
            // An expression has index -1, and that or any index outside the table names gives "".
            return tableNames != null && table >= 0 && table < tableNames.length ? (String)tableNames[table] : "";
        }
        // the extended row format names the table of each column
        return catalogNames != null ? (String)tableNames[c] : "";
    }

    public String getCatalogName( int column ) throws SQLException {
        int c = getColumnIndex( column );
        return catalogNames != null ? catalogNames[c] : "";
    }

    public int getColumnType( int column ) throws SQLException {
        return JDBC_TYPES[kind( getColumnIndex( column ) )];
    }

    public String getColumnTypeName( int column ) throws SQLException {
        return TYPE_NAMES[kind( getColumnIndex( column ) )];
    }

    public boolean isReadOnly( int column ) throws SQLException {
        // Inherits the range check and the cursor rule of isWritable.
        return !isWritable( column );
    }

    public boolean isWritable( int column ) throws SQLException {
        // only result sets over an updatable cursor take updates
        getColumnIndex( column );
        return resultSet.concurrency != ResultSet.CONCUR_READ_ONLY;
    }

    public boolean isDefinitelyWritable( int column ) throws SQLException {
        getColumnIndex( column );
        return false;
    }

    public String getColumnClassName( int column ) throws SQLException {
        return CLASS_NAMES[kind( getColumnIndex( column ) )];
    }

    public Object unwrap( Class iface ) throws SQLException {
        if( iface.isInstance( this ) ) {
            return this;
        }
        throw new SQLException( "[SybDriver] Not a wrapper for " + iface, "S1000" );
    }

    public boolean isWrapperFor( Class iface ) throws SQLException {
        return iface.isInstance( this );
    }
}
