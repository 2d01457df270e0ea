package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.ComparableBytes;
import com._1c.dmf.common.collect.DiskHashTable;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Правый сапплаер строк для связи {@link JoinedRowSet} при использовании hash-джойна.
 */
public class JoinedRightRowsSupplierHash implements JoinedRowSet.RightRowsSupplier {

	/**
	 * Конвертер значений колонки связи для {@link JoinedRightRowsSupplierHash}.
	 */
	private interface IValueConverter {

		/**
		 * Конвертирует значение прочитанное из {@link JoinedRightRowsSupplierHash#right} для построения мультимапы.
		 *
		 * @param value
		 *            значение для конвертации
		 * @return конвертированное значение
		 */
		@Nullable
		Object convertFront(@Nullable Object value);

		/**
		 * Конвертирует значение обратно. Функция, обратная функции {@link #convertFront(Object)}.
		 *
		 * @param convertedValue
		 *            конвертированное значение
		 * @return конверденное обратно значение
		 */
		@Nullable
		Object convertBack(@Nullable Object convertedValue);
	}

	/**
	 * Конвертер тривиальных типов.
	 */
	private static final class IdentityValueConverter implements IValueConverter {

		private static final IdentityValueConverter INSTANCE = new IdentityValueConverter();

		@Override
		public Object convertFront(@Nullable Object value) {
			return value;
		}

		@Override
		public Object convertBack(@Nullable Object convertedValue) {
			return convertedValue;
		}
	}

	/**
	 * Конвертер байтовых массивов. Оборачивает байтовые массивы в {@link ComparableBytes}.
	 */
	private static final class BytesValueConverter implements IValueConverter {

		private static final BytesValueConverter INSTANCE = new BytesValueConverter();

		@Override
		public Object convertFront(@Nullable Object value) {
			if (value == null)
				return null;
			// Raw byte arrays compare by identity, so they are wrapped to get equality by content
			// in the multimap.
			return new ComparableBytes((byte[]) value);
		}

		@Override
		public Object convertBack(@Nullable Object convertedValue) {
			if (convertedValue == null)
				return null;
			return ((ComparableBytes) convertedValue).getData();
		}
	}

	/**
	 * Конвертер строк. Конвертирует при помощи {@link #wrapString(Collator, String)} используя переданный в конструктор
	 * {@link Collator}.
	 */
	private static final class StringValueConverter implements IValueConverter {

		private final Collator collator;

		private StringValueConverter(Collator collator) {
			this.collator = collator;
		}

		@Override
		public Object convertFront(@Nullable Object value) {
			if (value == null)
				return null;
			// The collation key carries the collator's notion of equality, so strings equal under
			// the locale share a key.
			return wrapString(collator, (String)value);
		}

		@Override
		public Object convertBack(@Nullable Object convertedValue) {
			if (convertedValue == null)
				return null;
			// CollationKey keeps its source string, which makes this the inverse of convertFront.
			return ((CollationKey)convertedValue).getSourceString();
		}
	}

	/**
	 * Collator для сравнения значений строковых полей.
	 */
	private final Collator collator;
	/**
	 * Правый источник.
	 */
	private final IRowSet right;
	/**
	 * Выражение связи левого и {@link #right правого} источников.
	 */
	private final JoinArgs.EqColumnsPair eqColumnsPair;

	/**
	 * Конвертер для значения правой колонки связи.
	 */
	private IValueConverter converter;
	/**
	 * Флаг, говорящий о том, построена ли мультимапа {@link #rightRowsByLeftValue}.
	 */
	private boolean rightRowsBuilt;

	/**
	 * Мультимапа для быстрого сопоставления значения колонки из {@link #eqColumnsPair правой стороны} и строки
	 * {@link #right правого источника}.
	 * <p>
	 * Если количество пар больше {@link #MAX_IN_MEMORY_MULTIMAP_SIZE}, то реализация переключается на использование
	 * {@link DiskHashTable}.
	 * </p>
	 *
	 * @see #rightRowsBuilt
	 * @see #multimapInMemory
	 */
	private Multimap<Object, IRow> rightRowsByLeftValue;

	/**
	 * Если <tt>true</tt>, значит мы еще читаем данные во внутреннюю {@code Guava}-мультимапу. <tt>false</tt> значит,
	 * что данные переехали в {@link DiskHashTable}.
	 */
	private boolean multimapInMemory;

	/**
	 * Максимальный размер мультимапы, при котором она не сбрасывается на диск.
	 */
	private static final int MAX_IN_MEMORY_MULTIMAP_SIZE = 1024 * 128;
	/**
	 * Максимальное количество уникальных значений в {@link #eqColumnsPair правой стороне выражения связи}. Если
	 * реальное количество больше, то {@link #getRightColumnValues()} вернет <tt>null</tt>.
	 */
	private static final int MAX_RIGHT_COLUMN_VALUES_SIZE = 1000;

	/**
	 * Constructor.
	 *
	 * @param collator
	 *            collator for character fields, not <tt>null</tt>
	 * @param right
	 *            правый источник
	 * @param joinArgs
	 *            аргументы связи <code>left JOIN right</code> из которых будет взято выражение связи
	 */
	JoinedRightRowsSupplierHash(Collator collator, IRowSet right, JoinArgs joinArgs) {
		Preconditions.checkNotNull(collator, "collator must not be null");
		Preconditions.checkNotNull(right, "right must not be null");
		Preconditions.checkNotNull(joinArgs, "joinArgs must not be null");
		this.collator = collator;
		this.right = right;
		eqColumnsPair = joinArgs.getEqColumnsPair();
		rightRowsBuilt = false;
		multimapInMemory = true;
		rightRowsByLeftValue = ArrayListMultimap.create();
	}

	/**
	 * Возвращает коллекцию значений колонки из {@link #eqColumnsPair} со стороны {@link #right правого} источника или
	 * <tt>null</tt>. Значение <tt>null</tt> означает, что количество значений превышает
	 * {@link #MAX_RIGHT_COLUMN_VALUES_SIZE}.
	 * <p>
	 * Если мультимапа хранится в памяти и конвертер не задан, возвращается множество ключей самой
	 * {@link #rightRowsByLeftValue}, не отсоединенное от нее. Следует использовать его немедленно по получении, не
	 * сохраняя ссылку на объект.
	 * </p>
	 *
	 * @return коллекцию значений колонки из {@link #eqColumnsPair} со стороны {@link #right правого} источника
	 */
	@Nullable
	public Collection<Object> getRightColumnValues() {
		// The right source is read fully on first use; later calls reuse the built multimap.
		if (!rightRowsBuilt) {
			buildRightRows();
		}

		Set<Object> result;
		if (rightRowsByLeftValue instanceof DiskHashTable) {
			// Capacity is one over the limit because counting stops as soon as the limit is
			// exceeded.
			result = Sets.newHashSetWithExpectedSize(MAX_RIGHT_COLUMN_VALUES_SIZE + 1);
			Iterator<Object> keysIterator = ((DiskHashTable<Object, IRow>)rightRowsByLeftValue).keysIterator();
			int elementsAdded = 0;
			while (keysIterator.hasNext()) {
				if (result.add(keysIterator.next())) {
					++elementsAdded;
				}
				// Returns early without reading all keys once more than 1000 distinct values have
				// been seen.
				if (elementsAdded > MAX_RIGHT_COLUMN_VALUES_SIZE)
					return null;
			}
		} else {
			// This is a live view of the in-memory multimap, not a copy.
			result = rightRowsByLeftValue.keySet();
		}

		if (result.size() > MAX_RIGHT_COLUMN_VALUES_SIZE) {
			return null;
		}

		if (converter == null) {
			return result;
		}
		// Values are converted back, so callers see plain strings or byte arrays rather than keys
		// or wrappers.
		return StreamSupport.stream(result)
			.map(converter::convertBack)
			.collect(Collectors.toList());
	}

	@Override
	public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
		return right.getPossibleSourceAliases();
	}

	@Override
	public ImmutableList<ColumnSourceExpression> getColumns() {
		return right.getColumns();
	}

	private void buildRightRows() {
		while (right.next()) {
			// The check runs before each insert, so the switch to disk happens once the map holds
			// more than 131072 pairs; the disk table gets room for twice the current count.
			if (multimapInMemory && rightRowsByLeftValue.size() > MAX_IN_MEMORY_MULTIMAP_SIZE) {
				DiskHashTable<Object, IRow> newMultimap =
					DiskHashTable.create(new DataSerializer(), 2 * rightRowsByLeftValue.size());
				newMultimap.putAll(rightRowsByLeftValue);
				rightRowsByLeftValue = newMultimap;
				multimapInMemory = false;
			}

			// A detached row is stored, because the current row of the source changes on the next
			// call to next().
			IRow row = right.getDetachedRow();
			Object value = row.getObject(eqColumnsPair.getRightColumn().getSourceAlias(),
				eqColumnsPair.getRightColumn().getColumnName());
			// Null keys are stored unconverted, so right rows with a null join value are kept
			// under a null key.
			if (value != null) {
				// The converter is chosen once, from the first non-null value; later values are
				// assumed to be of the same kind.
				getConverter(collator, value);
				value = converter.convertFront(value);
			}

			rightRowsByLeftValue.put(value, row);
		}
		rightRowsBuilt = true;
	}

	/**
	 * Despite the name, this sets the converter field only when it is still unset and returns
	 * nothing.
	 */
	private void getConverter(Collator collator, Object value) {
		if (converter == null) {
			if (value instanceof byte[]) {
				converter = BytesValueConverter.INSTANCE;
			} else if (value instanceof String) {
				converter = new StringValueConverter(collator);
			} else {
				converter = IdentityValueConverter.INSTANCE;
			}
		}
	}

	/**
	 * Checks value type and wraps it to equivalent that supports equals and hashCode
	 *
	 * @param collator
	 *            collator for strings
	 * @param operand
	 *            value to wrap
	 * @return wrapped value
	 */
	@Nullable
	static Object wrapObject(Collator collator, @Nullable Object operand) {
		if (operand == null) {
			return operand;
		}

		if (operand instanceof byte[]) {
			return new ComparableBytes((byte[])operand);
		} else if (operand instanceof String) {
			return wrapString(collator, (String)operand);
		}

		return operand;
	}

	/**
	 * Wraps string in locale aware object that supports equals and hashCode
	 *
	 * @param collator
	 *            collator for strings
	 * @param string
	 *            string to wrap
	 * @return wrapped string
	 */
	static CollationKey wrapString(Collator collator, String string) {
		return collator.getCollationKey(string);
	}

	@Override
	public IRowSet get(final IRow leftRow) {
		if (!rightRowsBuilt) {
			buildRightRows();
		}

		Object value = leftRow.getObject(eqColumnsPair.getLeftColumn().getSourceAlias(),
			eqColumnsPair.getLeftColumn().getColumnName());
		// Called with the left value too, so the converter is set even if every right value was
		// null.
		getConverter(collator, value);
		// The left value must pass through the same conversion as right keys, or strings and byte
		// arrays would never match.
		Object leftValue = converter.convertFront(value);

		return new JoinedRowSet.RowSetFromIterator(rightRowsByLeftValue.get(leftValue).iterator());
	}

	@Override
	public void close() {
		try {
			// The disk table is released before the right source; finally ensures the source is
			// closed even if that fails.
			if (rightRowsByLeftValue instanceof DiskHashTable) {
				// The disk-backed table must be closed to release its storage
				((DiskHashTable<Object, IRow>)rightRowsByLeftValue).close();
			}
		} finally {
			right.close();
		}
	}
}
