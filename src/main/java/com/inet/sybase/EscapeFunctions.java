package com.inet.sybase;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Translates the JDBC scalar functions of a {fn ...} escape into the functions of the server.
 */
class EscapeFunctions {

    /**
     * JDBC function (name, or name/argument count) -> server function. A plain name renames the
     * function and keeps its arguments; otherwise the entry replaces the whole call, $n standing
     * for the n-th argument and &n for the n-th argument as a SQL type or interval keyword.
     */
    private static final Hashtable FUNCTIONS = new Hashtable();

    /** SQL type and interval keywords (without SQL_ or SQL_TSI_) -> the server's names */
    private static final Hashtable KEYWORDS = new Hashtable();

    static {
        // Pairs of key and value. A key with /n applies only to calls with n arguments and is
        // looked up first. So locate(a,b,5) takes the locate/3 template, and locate(a,b) takes the
        // plain charindex rename.
        String[] functions = { "ucase", "upper", "lcase", "lower", "length", "char_length", "ifnull", "isnull",
                "concat", "($1+$2)", "now", "getdate()", "curdate", "convert(date,getdate())",
                "curtime", "convert(time,getdate())", "locate", "charindex",
                "locate/3", "(charindex($1,substring($2,$3,char_length($2)))"
                        + "+sign(charindex($1,substring($2,$3,char_length($2))))*($3-1))",
                "truncate", "(sign($1)*floor(abs($1)*power(10.0,$2))/power(10.0,$2))", "mod", "($1%$2)",
                "database", "db_name()", "user", "user_name()", "convert/2", "convert(&2,$1)",
                "timestampadd", "dateadd(&1,$2,$3)", "timestampdiff", "datediff(&1,$2,$3)",
                "repeat", "replicate", "insert", "stuff", "left", "substring($1,1,$2)", "atan2", "atn2",
                "dayname", "datename(dw,$1)", "monthname", "datename(mm,$1)", "dayofmonth", "datepart(dd,$1)",
                "dayofweek", "datepart(dw,$1)", "dayofyear", "datepart(dy,$1)", "hour", "datepart(hh,$1)",
                "minute", "datepart(mi,$1)", "second", "datepart(ss,$1)", "month", "datepart(mm,$1)",
                "quarter", "datepart(qq,$1)", "week", "datepart(wk,$1)", "year", "datepart(yy,$1)" };
        // Even indexes are keys and the next odd index is the value, so the array must have an
        // even length.
        for( int i = 0; i < functions.length; i += 2 ) {
            FUNCTIONS.put( functions[i], functions[i + 1] );
        }
        // Pairs again. Most keep their name, but double becomes float, timestamp becomes datetime,
        // longvarchar becomes text and frac_second becomes millisecond.
        String[] keywords = { "bigint", "bigint", "binary", "binary", "bit", "bit", "char", "char", "date", "date",
                "decimal", "decimal", "double", "float", "float", "float", "integer", "int", "longvarbinary", "image",
                "longvarchar", "text", "numeric", "numeric", "real", "real", "smallint", "smallint", "time", "time",
                "timestamp", "datetime", "tinyint", "tinyint", "varbinary", "varbinary", "varchar", "varchar",
                "frac_second", "millisecond", "second", "second", "minute", "minute", "hour", "hour", "day", "day",
                "week", "week", "month", "month", "quarter", "quarter", "year", "year" };
        for( int i = 0; i < keywords.length; i += 2 ) {
            KEYWORDS.put( keywords[i], keywords[i + 1] );
        }
    }

    /**
     * Translates the body of a {fn ...} escape, e.g. " ucase(name)" to " upper(name)". Functions
     * the server knows under the JDBC name, and unknown ones, pass through unchanged.
     */
    static String convert( String fnBody ) {
        StringBuffer result = new StringBuffer();
        int len = fnBody.length();
        int i = 0;
        while( i < len ) {
            char c = fnBody.charAt( i );
            if( !Character.isLetter( c ) ) {
                // A quoted string is copied whole, so words inside a literal are never translated.
                int next = ( c == '\'' || c == '"' ) ? skip( fnBody, i ) : i + 1;
                result.append( fnBody.substring( i, next ) );
                i = next;
                continue;
            }
            int start = i;
            // A name goes on over digits and _@#$., so t.ucase or dbo.left stays one word and
            // matches no entry.
            while( i < len && ( Character.isLetterOrDigit( fnBody.charAt( i ) ) || "_@#$.".indexOf( fnBody.charAt( i ) ) >= 0 ) ) {
                i++;
            }
            String name = fnBody.substring( start, i );
            int open = i;
            while( open < len && Character.isWhitespace( fnBody.charAt( open ) ) ) {
                open++;
            }
            // Only a word followed by '(' is a call. The whitespace after the name is copied later
            // by the non-letter branch, since i stays at the end of the name.
            if( open >= len || fnBody.charAt( open ) != '(' ) {
                result.append( name );
                continue;
            }
            // split the arguments at the commas outside of parentheses and quotes
            Vector args = new Vector();
            int argStart = open + 1;
            int close = argStart;
            // The loop stops at the first ')' at this level. skip steps over nested parentheses
            // and quotes, so their commas do not split arguments.
            while( close < len && fnBody.charAt( close ) != ')' ) {
                if( fnBody.charAt( close ) == ',' ) {
                    // Each argument is translated on its own, so nested calls like ucase(lcase(x))
                    // are converted too.
                    args.addElement( convert( fnBody.substring( argStart, close ) ) );
                    argStart = ++close;
                } else {
                    close = skip( fnBody, close );
                }
            }
            // Without a closing ')' close equals len, and the rest of the text is the last
            // argument.
            String last = convert( fnBody.substring( argStart, Math.min( close, len ) ) );
            // An empty list such as now() gives zero arguments, so the plain key is used. f(a,)
            // keeps its empty second argument.
            if( args.size() > 0 || last.trim().length() > 0 ) {
                args.addElement( last );
            }
            result.append( call( name, args ) );
            // Steps past ')'. With no ')' i becomes len + 1 and the loop ends.
            i = close + 1;
        }
        return result.toString();
    }

    /**
     * The server's form of the call of a JDBC function with the given (translated) arguments; a
     * renamed or unknown function keeps its arguments as written.
     */
    private static String call( String name, Vector args ) {
        // Lower-cased, so UCASE and ucase find the same entry.
        String template = (String)FUNCTIONS.get( name.toLowerCase() + '/' + args.size() );
        if( template == null ) {
            template = (String)FUNCTIONS.get( name.toLowerCase() );
        }
        StringBuffer result = new StringBuffer();
        // A value with '(' is a whole template (curdate has no placeholders); a value without one
        // is a new name.
        if( template != null && template.indexOf( '(' ) >= 0 ) {
            for( int i = 0; i < template.length(); i++ ) {
                char c = template.charAt( i );
                if( c != '$' && c != '&' ) {
                    result.append( c );
                    continue;
                }
                // One digit follows $ or &, so a template refers to at most nine arguments; $1 is
                // index 0.
                int n = template.charAt( ++i ) - '1';
                // A placeholder beyond the given arguments becomes empty text.
                String arg = n < args.size() ? ( (String)args.elementAt( n ) ).trim() : "";
                if( c == '&' ) {
                    String keyword = arg.toLowerCase();
                    // sql_tsi_ is tested before sql_, which it also starts with: SQL_TSI_DAY gives
                    // day, SQL_VARCHAR gives varchar.
                    keyword = (String)KEYWORDS.get( keyword.substring( keyword.startsWith( "sql_tsi_" ) ? 8
                            : keyword.startsWith( "sql_" ) ? 4 : 0 ) );
                    if( keyword == null ) {
                        // not the JDBC form, e.g. an already translated convert(type, value)
                        template = null;
                        break;
                    }
                    arg = keyword;
                }
                result.append( arg );
            }
            if( template != null ) {
                return result.toString();
            }
            // Falls back to the name with the arguments as written.
            result.setLength( 0 );
        }
        result.append( template != null ? template : name ).append( '(' );
        for( int i = 0; i < args.size(); i++ ) {
            result.append( i > 0 ? "," : "" ).append( args.elementAt( i ) );
        }
        return result.append( ')' ).toString();
    }

    /**
     * The index after a quoted string or a parenthesized part starting at start, else start + 1.
     */
    private static int skip( String sql, int start ) {
        int len = sql.length();
        char c = sql.charAt( start );
        int i = start + 1;
        if( c == '\'' || c == '"' ) {
            // A doubled quote ends this span and the next call starts another, so 'it''s' is still
            // skipped as a whole.
            while( i < len && sql.charAt( i++ ) != c ) {
                // to the closing quote
            }
        } else if( c == '(' ) {
            while( i < len && sql.charAt( i ) != ')' ) {
                i = skip( sql, i );
            }
            i++;
        }
        // An unclosed quote or parenthesis ends at len, never beyond.
        return Math.min( i, len );
    }

    /**
     * The index of the first ch from the index from on that is not in a quoted string, or -1.
     */
    static int indexOf( char ch, int from, String sql ) {
        int i = from;
        while( i < sql.length() ) {
            char c = sql.charAt( i );
            // A quote character given as ch is found where it opens a string.
            if( c == ch ) {
                return i;
            }
            i = ( c == '\'' || c == '"' ) ? skip( sql, i ) : i + 1;
        }
        return -1;
    }
}
