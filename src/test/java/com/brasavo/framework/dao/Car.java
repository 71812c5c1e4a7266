/*
 * Plain bean that @Table maps to t_car; its id, plate and spaces fields match the columns of
 * CommonDaoServiceTest's CAR_TABLE.
 */
package com.brasavo.framework.dao;

/**
 * A PO of the test table t_car.
 */
@Table("t_car")
public class Car {
	private Long id;
	private String plate;
	private Integer spaces;

	public Car() {
	}

	/**
	 * Primitive arguments are boxed, so this constructor leaves no field null.
	 */
	public Car(long id, String plate, int spaces) {
		this.id = id;
		this.plate = plate;
		this.spaces = spaces;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	public Integer getSpaces() {
		return spaces;
	}

	public void setSpaces(Integer spaces) {
		this.spaces = spaces;
	}
}
