/*
 * A cell value marking a section heading, which dataType() reports as SECTION_HEADING.
 */
package uk.co.norviria.pcitsabridge.model

class SectionDataValueType(value: SectionType, cellReference: String, path: String) :
    DataValueType<SectionType>(value, cellReference, path)
