package com.ats.fias.address.fias.dbf;

/**
 * Field names of a house record; COUNTER is noted as the key field.
 */
public enum HouseField {
  // Глобальный уникальный идентификатор адресного объекта (таблицы AS_ADDROBJ).
  AOGUID,
  // Глобальный уникальный идентификатор записи дома (таблицы AS_HOUSES).
  HOUSEGUID,


  // Номер дома.
  HOUSENUM,
  // Номер корпуса.
  BUILDNUM,
  // Номер строения.
  STRUCNUM,

  // Код ОКАТО.
  OKATO,
  // Код ОКТМО.
  OKTMO,
  // Счётчик записей домов для КЛАДР 4. Ключевое поле.
  COUNTER,

  // Почтовый индекс.
  POSTALCODE
}
