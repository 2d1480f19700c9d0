package com.ti.dvt.datamodel.expressionParser;

import java.math.BigInteger;
import java.text.ParseException;

import com.ti.dvt.datamodel.core.BooleanFlag;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.Numeric;

/**
 * A filter expression over the fields of a record, e.g.
 * <code>Count &gt; 3 &amp;&amp; Name == "b"</code>.
 * <p>
 * Operands are field names (words, which may hold single spaces, such as
 * <code>Program Address</code>), numbers (decimal, with an optional fraction,
 * or 0x hexadecimal) and "strings". Operators, loosest first: <code>||</code>,
 * <code>&amp;&amp;</code>, the comparisons <code>== != &lt; &lt;= &gt; &gt;=</code>,
 * and <code>!</code>; parentheses group. Two numbers compare as numbers, anything
 * else as text. A comparison with a field that holds no value is false. As a
 * condition, a number is true when not zero and a text when not empty.
 */
public class ExpressionParser
{
	/**
	 * A parsed part of the expression.
	 */
	private interface Node
	{
		/**
		 * @return the value of the part for the record
		 */
		Object eval(IDataField[] record);
	}

	private String expression;
	private IChannelDescriptor format;
	private int pos;
	private Node root;

	public void setExpression(String expression)
	{
		this.expression = expression;
		// evaluate needs parseExpression to run again after a new expression.
		root = null;
	}

	/**
	 * Parses the expression against the fields of the format.
	 * @param model the model of the records (not needed to evaluate them)
	 * @throws ParseException naming the fault: an unknown field, or a syntax error and its position
	 */
	public void parseExpression(IChannelDescriptor format, DataModel model) throws Exception
	{
		this.format = format;
		root = null;
		pos = 0;
		if (expression == null || expression.trim().isEmpty())
			throw new ParseException("The expression is empty", 0);
		Node node = or();
		skipSpaces();
		// Anything left after a whole expression is an error; e.g. "a == 1 )" stops at ')'.
		if (pos < expression.length())
			throw syntaxError("unexpected '" + expression.charAt(pos) + "'");
		root = node;
	}

	/**
	 * @return true when the parsed expression holds for the record
	 */
	public boolean evaluate(IDataField[] record)
	{
		return isTrue(root.eval(record));
	}

	/**
	 * @return the value of the field: a Long or Double for a number (a BigInteger
	 * for an unsigned one past Long.MAX_VALUE), a Boolean
	 * for a flag, else its text; null when it holds no value
	 */
	public static Comparable<?> valueOf(IDataField field)
	{
		if (field instanceof Numeric)
		{
			Numeric n = (Numeric) field;
			if (!n.isValidNumber())
				return null;
			if (field instanceof FloatingPoint)
				return Double.valueOf(n.doubleValue());
			// An unsigned value past Long.MAX_VALUE reads as a negative long but a positive
			// double; e.g. all ones becomes 18446744073709551615.
			if (n.longValue() < 0 && n.doubleValue() > 0)
				return new BigInteger(Long.toUnsignedString(n.longValue()));
			return Long.valueOf(n.longValue());
		}
		if (field instanceof BooleanFlag)
			return ((BooleanFlag) field).isValid() ? Boolean.valueOf(field.toString()) : null;
		if (field instanceof Label)
			return ((Label) field).isValid() ? field.toString() : null;
		return field == null ? null : field.toString();
	}

	/**
	 * Compares two values: as numbers when both are, else as text.
	 */
	public static int compare(Object a, Object b)
	{
		if (a instanceof Long && b instanceof Long)
			return Long.compare((Long) a, (Long) b);
		// BigInteger against Long compares exactly; against a Double it falls through to doubles.
		if ((a instanceof BigInteger || b instanceof BigInteger) && a instanceof Number && b instanceof Number
				&& !(a instanceof Double) && !(b instanceof Double))
			return new BigInteger(a.toString()).compareTo(new BigInteger(b.toString()));
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		// Mixed kinds, e.g. a Boolean and a number, compare by their text.
		return a.toString().compareTo(b.toString());
	}

	private static boolean isTrue(Object value)
	{
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		return value != null && value.toString().length() > 0;
	}

	private static boolean holds(String op, int c)
	{
		switch (op)
		{
		case "==":
			return c == 0;
		case "!=":
			return c != 0;
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		case ">":
			return c > 0;
		default:
			return c >= 0;
		}
	}

	private Node or() throws ParseException
	{
		Node left = and();
		while (accept("||"))
		{
			// Local copies let the lambdas capture them; the chain associates to the left.
			Node a = left, b = and();
			left = r -> isTrue(a.eval(r)) || isTrue(b.eval(r));
		}
		return left;
	}

	private Node and() throws ParseException
	{
		Node left = comparison();
		while (accept("&&"))
		{
			Node a = left, b = comparison();
			left = r -> isTrue(a.eval(r)) && isTrue(b.eval(r));
		}
		return left;
	}

	private Node comparison() throws ParseException
	{
		Node left = unary();
		// Two-character operators are tried first, so "<=" is not read as "<" followed by "=".
		for (String op : new String[] { "==", "!=", "<=", ">=", "<", ">" })
		{
			if (accept(op))
			{
				Node right = unary();
				// Only one comparison is taken, so "a < b < c" fails at the leftover "< c".
				return r ->
				{
					Object a = left.eval(r), b = right.eval(r);
					return a != null && b != null && holds(op, compare(a, b));
				};
			}
		}
		return left;
	}

	private Node unary() throws ParseException
	{
		skipSpaces();
		// "!" negates only when it does not start "!=".
		if (expression.startsWith("!", pos) && !expression.startsWith("!=", pos))
		{
			pos++;
			Node operand = unary();
			return r -> !isTrue(operand.eval(r));
		}
		return primary();
	}

	private Node primary() throws ParseException
	{
		skipSpaces();
		if (pos >= expression.length())
			throw syntaxError("the expression ends too early");
		char c = expression.charAt(pos);
		if (accept("("))
		{
			Node inner = or();
			if (!accept(")"))
				throw syntaxError("')' expected");
			return inner;
		}
		if (c == '"')
		{
			// There are no escapes: the string ends at the next quote.
			int close = expression.indexOf('"', pos + 1);
			if (close < 0)
				throw syntaxError("the string is not closed");
			String text = expression.substring(pos + 1, close);
			pos = close + 1;
			return r -> text;
		}
		if (Character.isDigit(c))
			return number();
		if (Character.isLetter(c) || c == '_')
			return field();
		throw syntaxError("unexpected '" + c + "'");
	}

	private Node number() throws ParseException
	{
		int start = pos;
		Object value;
		if (expression.startsWith("0x", pos) || expression.startsWith("0X", pos))
		{
			pos += 2;
			while (pos < expression.length() && Character.digit(expression.charAt(pos), 16) >= 0)
				pos++;
			if (pos == start + 2)
				throw syntaxError("hexadecimal digits expected");
			String digits = expression.substring(start + 2, pos);
			try
			{
				long bits = Long.parseUnsignedLong(digits, 16);
				// Values past Long.MAX_VALUE become BigInteger; more than 16 digits overflow and
				// give "bad number".
				value = bits < 0 ? (Object) new BigInteger(digits, 16) : (Object) Long.valueOf(bits);
			}
			catch (NumberFormatException e)
			{
				pos = start;
				throw syntaxError("bad number '0x" + digits + "'");
			}
		}
		else
		{
			// E.g. "1.2.3" is read in whole and fails in Double.valueOf; pos goes back to start so
			// the error points at the number.
			while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.'))
				pos++;
			String text = expression.substring(start, pos);
			try
			{
				value = text.indexOf('.') < 0 ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
			}
			catch (NumberFormatException e)
			{
				pos = start;
				throw syntaxError("bad number '" + text + "'");
			}
		}
		return r -> value;
	}

	private Node field() throws ParseException
	{
		int start = pos;
		int end = pos;
		while (pos < expression.length())
		{
			char c = expression.charAt(pos);
			// Single spaces between words join them into one name; a trailing space is left out by
			// end.
			if (Character.isLetterOrDigit(c) || c == '_')
				end = ++pos;
			else if (c == ' ' && pos + 1 < expression.length() && Character.isLetterOrDigit(expression.charAt(pos + 1)))
				pos++;
			else
				break;
		}
		pos = end;
		String name = expression.substring(start, end);
		int index;
		try
		{
			// The index is fixed at parse time, so records must have this format.
			index = format.findField(name);
		}
		catch (NoSuchFieldException e)
		{
			throw new ParseException("Unknown field '" + name + "'", start);
		}
		return r -> valueOf(r[index]);
	}

	private void skipSpaces()
	{
		while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos)))
			pos++;
	}

	private boolean accept(String token)
	{
		skipSpaces();
		if (!expression.startsWith(token, pos))
			return false;
		pos += token.length();
		return true;
	}

	private ParseException syntaxError(String what)
	{
		// The message counts from 1, while the offset counts from 0.
		return new ParseException("Syntax error at position " + (pos + 1) + ": " + what, pos);
	}
}
