package io.belnetia.db;

import io.belnetia.db.entity.Slot;

public interface SlotDao {

  /**
   * Inserts a Slot row.
   *
   * @param slot The row to insert
   */
  long insert(Slot slot);

  /**
   * Updates a Slot row having the same primary key (first).
   *
   * @return number of affected rows
   */
  int update(Slot slot);

  /**
   * @return The number of rows affected
   */
  int deleteRange(final long first, final long second);

  /**
   * Get a slot by its primary key.
   *
   * @param first Slot#first
   *
   * @return null if no slot was found with the requested key, {@link Slot} otherwise
   */
  Slot getById(long first);
}
